/*
 * Opens a stub index chunk stored under an index root and exposes it as a file-based stub index.
 * openResources must run first. It creates the serializer-name storage, a chunk-local enumerator
 * of stub index key names, and a StubUpdatingIndex whose externalizer writes each key as its
 * enumerated id and reads ids back into registered keys. When opened read-only, it also builds a
 * filter that compares the current stub versions of each file type, language-based or binary, with
 * those recorded in the chunk, and caches the verdict per file type. closeResources disposes the
 * serialization manager.
 */
package com.intellij.indexing.shared.platform.impl;

import com.intellij.indexing.shared.platform.api.IndexInfrastructureVersion;
import com.intellij.lang.Language;
import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.lang.ParserDefinition;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.stubs.BinaryFileStubBuilder;
import com.intellij.psi.stubs.BinaryFileStubBuilders;
import com.intellij.psi.stubs.SerializationManagerImpl;
import com.intellij.psi.stubs.SerializedStubTree;
import com.intellij.psi.stubs.StubForwardIndexExternalizer;
import com.intellij.psi.stubs.StubIndexKey;
import com.intellij.psi.stubs.StubUpdatingIndex;
import com.intellij.psi.templateLanguages.TemplateLanguage;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.IStubFileElementType;
import com.intellij.util.containers.ConcurrentFactoryMap;
import com.intellij.util.indexing.FileBasedIndexExtension;
import com.intellij.util.indexing.ID;
import com.intellij.util.indexing.IndexedFile;
import com.intellij.util.io.DataInputOutputUtil;
import com.intellij.util.io.SimpleStringPersistentEnumerator;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shared index extension for stubs. In read-only mode it only accepts files whose stub builder versions
 * match the versions recorded in the chunk.
 */
@SuppressWarnings("MissortedModifiers")
public class StubSharedIndexExtension implements SharedIndexExtension<Integer, SerializedStubTree> {
  private static final Logger LOG = Logger.getInstance(StubSharedIndexExtension.class);

  /**
   * All four fields are assigned in openResources and read afterwards by the other methods;
   * volatile makes those assignments visible to threads that call them later.
   */
  @SuppressWarnings("NullableProblems")
  private volatile StubUpdatingIndex myStubUpdatingIndex;
  @SuppressWarnings("NullableProblems")
  private volatile SerializationManagerImpl mySerializationManager;
  @SuppressWarnings("NullableProblems")
  private volatile SimpleStringPersistentEnumerator myIndexIdEnumerator;
  @SuppressWarnings("NullableProblems")
  private volatile StubBuilderVersionFilter myStubBuilderVersionFilter;

  @Override
  public void openResources(@NotNull Path indexRoot,
                            boolean readOnly,
                            @NotNull IndexInfrastructureVersion chunkVersion) {
    // Serializer names are kept under serializerNames/names in the index root, and readOnly is
    // passed through to the manager.
    mySerializationManager = new SerializationManagerImpl(getStubSerializerNamesStorageFile(indexRoot), readOnly);
    // Ids for stub index key names persist in stubIndexIds.txt, local to this chunk, so the
    // numbers the externalizer writes only have meaning together with this file.
    myIndexIdEnumerator = new SimpleStringPersistentEnumerator(indexRoot.resolve("stubIndexIds.txt"));

    // stub index keys are stored as ids enumerated by name in the chunk-local enumerator
    myStubUpdatingIndex = new StubUpdatingIndex(new StubForwardIndexExternalizer<Void>() {
      // No shared state is needed here because each key is written on its own as a single id.
      @Override
      protected Void createStubIndexKeySerializationState(@NotNull DataOutput out,
          @NotNull Set<StubIndexKey<?, ?>> set) {
        return null;
      }

      @Override
      protected void writeStubIndexKey(@NotNull DataOutput out, @NotNull StubIndexKey key, Void state)
        throws IOException {
        // enumerate returns the id already assigned to the name or assigns a new one, so equal
        // names map to the same id within the chunk.
        DataInputOutputUtil.writeINT(out, myIndexIdEnumerator.enumerate(key.getName()));
      }

      @Override
      protected Void createStubIndexKeySerializationState(@NotNull DataInput input, int stubIndexKeyCount) {
        return null;
      }

      @Override
      protected ID<?, ?> readStubIndexKey(@NotNull DataInput input, Void state) throws IOException {
        int indexId = DataInputOutputUtil.readINT(input);
        // The enumerator is looked up with a short, so larger ids are rejected instead of being
        // cast into a different value; for example, 40000 would become the short -25536.
        if (indexId > Short.MAX_VALUE) throw new IOException("invalid index id");
        String name = myIndexIdEnumerator.valueOf((short)indexId);
        if (name == null) throw new IOException("name can't be found for id");
        // The stored name is resolved against the IDs known at read time; a name with no matching
        // ID gives null here.
        ID<?, ?> id = ID.findByName(name);

        // Names that resolve to nothing or to an ID that is not a stub index key are logged and
        // returned as null instead of failing the read with an exception.
        if (!(id instanceof StubIndexKey)) {
          LOG.warn("id with name `" + name + "`, enumerated id " + indexId + " is not " + (id == null ? "found" : "a StubIndexKey"));

          return null;
        }
        return id;
      }
    }, mySerializationManager);
    // The filter is created only for read-only opening; otherwise the field is left null.
    myStubBuilderVersionFilter = readOnly ? new StubBuilderVersionFilter(chunkVersion) : null;
  }

  @Override
  public boolean acceptsInputFile(@NotNull IndexedFile file) {
    // Returns the filter's cached verdict for the file type, which is computed on the first call
    // for each type; a chunk opened for writing has no filter and accepts every file.
    StubBuilderVersionFilter filter = myStubBuilderVersionFilter;
    return filter == null || filter.acceptsFileType(file.getFileType());
  }

  @Override
  public void closeResources() {
    Disposer.dispose(mySerializationManager);
  }

  @Override
  public @NotNull FileBasedIndexExtension<Integer, SerializedStubTree> getFileBasedIndexExtension() {
    return myStubUpdatingIndex;
  }

  @Override
  public int getVersion() {
    return 1;
  }

  private static @NotNull Path getStubSerializerNamesStorageFile(@NotNull Path stubIndexesRoot) {
    return stubIndexesRoot.resolve("serializerNames").resolve("names");
  }

  public static @NotNull String getStubFileElementTypeKey(@NotNull IStubFileElementType<?> fileNodeType) {
    // Joins external id and language id with a colon, so an external id X with language Y gives
    // X:Y. The filter looks this key up in the chunk's recorded versions.
    return fileNodeType.getExternalId() + ":" + fileNodeType.getLanguage().getID();
  }

  public static int getStubFileElementBaseVersion(@NotNull IStubFileElementType<?> fileNodeType) {
    // For template languages the template base version is subtracted, so only the language's own
    // part is compared. For example, stub version 105 with a base of 100 gives 5.
    int stubVersion = fileNodeType.getStubVersion();
    //noinspection deprecation
    return fileNodeType.getLanguage() instanceof TemplateLanguage ? stubVersion - IStubFileElementType.getTemplateStubBaseVersion() : stubVersion;
  }

  public static @Nullable IFileElementType getFileElementType(@NotNull FileType fileType) {
    // Only language file types whose language has a parser definition yield a file node type;
    // every other case returns null.
    if (fileType instanceof LanguageFileType) {
      ParserDefinition parserDefinition = LanguageParserDefinitions.INSTANCE.forLanguage(((LanguageFileType)fileType).getLanguage());
      if (parserDefinition != null) {
        return parserDefinition.getFileNodeType();
      }
    }

    return null;
  }

  public static @NotNull String getBinaryFileStubBuilderVersion(@NotNull BinaryFileStubBuilder.CompositeBinaryFileStubBuilder<Object> builder) {
    // Produces className:stubVersion; followed by the sub-builder versions joined with semicolons.
    // Sorting makes the string independent of sub-builder order, so versions b and a with stub
    // version 3 give ...:3;a;b.
    return builder.getClass().getName() + ":" +
           builder.getStubVersion() + ";" +
           builder.getAllSubBuilders().map(b -> builder.getSubBuilderVersion(b)).sorted().collect(Collectors.joining(";"));
  }

  private static class StubBuilderVersionFilter {
    private final @NotNull Map<String, String> myVersions;
    /**
     * ConcurrentFactoryMap calls doVersionsMatch on the first lookup of each file type and keeps
     * the result, so each type is checked once.
     */
    private final @NotNull Map<FileType, Boolean> myResolutionMap;
    private final @NotNull SortedMap<String, String> myBinaryStubFileBuilderVersions;

    private StubBuilderVersionFilter(@NotNull IndexInfrastructureVersion chunkVersion) {
      myVersions = chunkVersion.getStubFileElementTypeVersions();
      myBinaryStubFileBuilderVersions = chunkVersion.getCompositeBinaryStubFileBuilderVersions();
      myResolutionMap = ConcurrentFactoryMap.createMap(this::doVersionsMatch);
    }

    private boolean doVersionsMatch(@NotNull FileType fileType) {
      return fileType instanceof LanguageFileType ?
             doLanguageFileTypeVersionsMatch((LanguageFileType)fileType) :
             doBinaryFileTypeVersionsMatch(fileType);
    }

    private boolean doLanguageFileTypeVersionsMatch(@NotNull LanguageFileType fileType) {
      Language language = fileType.getLanguage();
      // JavaScript, and any language whose base-language chain reaches it, is accepted without a
      // version check.
      if (isJsOrDialect(language)) {
        return true;
      }

      ParserDefinition parserDefinition = LanguageParserDefinitions.INSTANCE.forLanguage(language);
      // Languages with no parser definition, or whose file node type is not a stub file element
      // type, have no stub version to compare, so they are accepted.
      if (parserDefinition == null) {
        return true;
      }

      IFileElementType fileNodeType = parserDefinition.getFileNodeType();
      if (!(fileNodeType instanceof IStubFileElementType)) {
        return true;
      }

      String key = getStubFileElementTypeKey((IStubFileElementType<?>)fileNodeType);
      int version = getStubFileElementBaseVersion((IStubFileElementType<?>)fileNodeType);
      // A key absent from the chunk gives null, which never equals the version string, so the file
      // type is rejected.
      return String.valueOf(version).equals(myVersions.get(key));
    }

    private boolean doBinaryFileTypeVersionsMatch(@NotNull FileType fileType) {
      BinaryFileStubBuilder builder = BinaryFileStubBuilders.INSTANCE.forFileType(fileType);
      // Only composite binary builders are versioned in the chunk; a missing builder fails the
      // instanceof test, so that type is accepted like other non-composite ones.
      if (!(builder instanceof BinaryFileStubBuilder.CompositeBinaryFileStubBuilder)) return true;

      String version = getBinaryFileStubBuilderVersion((BinaryFileStubBuilder.CompositeBinaryFileStubBuilder)builder);
      // Binary builder versions are keyed by file type name, and a missing entry rejects the type.
      return version.equals(myBinaryStubFileBuilderVersions.get(fileType.getName()));
    }

    boolean acceptsFileType(@NotNull FileType fileType) {
      return myResolutionMap.get(fileType);
    }

    private static boolean isJsOrDialect(@NotNull Language language) {
      Language curLang = language;
      // Walks the base-language chain from the given language until it reaches one with no base
      // language.
      while (curLang != null) {
        if (curLang.getID().equals("JavaScript")) {
          return true;
        }
        curLang = curLang.getBaseLanguage();
      }
      return false;
    }
  }
}
