/*
 * Gathers the current IDE's index-related versions into one IndexInfrastructureVersion. The
 * constructor fixes which file-based and stub index extensions are exportable. The mutators widen
 * the OS set, register capability version maps and replace the hash providers, and they must be
 * called before getIndexVersion for their values to appear. getIndexVersion combines that mutable
 * state with versions the static helpers read from registered extensions, file types, parser
 * definitions and binary stub builders. Duplicate keys in those helpers keep the last value and
 * log a warning when the values differ.
 */
package com.intellij.indexing.shared.platform.api;

import com.google.common.collect.ImmutableSortedMap;
import com.intellij.indexing.shared.platform.hash.SharedIndexContentHash;
import com.intellij.indexing.shared.platform.hash.SharedIndexHashProviders;
import com.intellij.indexing.shared.platform.impl.SharedIndexExtension;
import com.intellij.indexing.shared.platform.impl.StubSharedIndexExtension;
import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.lang.ParserDefinition;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.vfs.newvfs.persistent.FSRecords;
import com.intellij.psi.stubs.BinaryFileStubBuilder;
import com.intellij.psi.stubs.BinaryFileStubBuilders;
import com.intellij.psi.stubs.StubIndexExtension;
import com.intellij.psi.stubs.StubUpdatingIndex;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.IStubFileElementType;
import com.intellij.util.hash.ContentHashEnumerator;
import com.intellij.util.indexing.FileBasedIndexExtension;
import com.intellij.util.indexing.ID;
import com.intellij.util.indexing.IndexedHashesSupport;
import com.intellij.util.io.PersistentEnumerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class IdeIndexesState {
  private static final Logger LOG = Logger.getInstance(IdeIndexesState.class);

  /**
   * Always starts with the current OS; addSupportedOs can only add more.
   */
  private final Set<IndexInfrastructureOs> mySupportedOses = EnumSet.of(IndexInfrastructureOs.getOs());
  private final Map<IndexInfrastructureCapability, Map<String, String>> myCapabilities = new EnumMap<>(IndexInfrastructureCapability.class);
  /**
   * Defaults to the platform's metadata hash providers until withActualHashGeneratorVersions
   * replaces them.
   */
  private final List<SharedIndexContentHash> myHashProviders =
    new ArrayList<>(SharedIndexHashProviders.getSharedIndexHashingProvidersForMetadata());

  public final List<FileBasedIndexExtension<?, ?>> exportableFileBasedIndexExtensions;
  public final List<StubIndexExtension<?, ?>> exportableStubIndexExtensions;

  public IdeIndexesState() {
    // Keeps only content-dependent, shareable file-based indexes. StubUpdatingIndex is excluded
    // here because its version is folded into every stub index version instead.
    this.exportableFileBasedIndexExtensions = FileBasedIndexExtension.EXTENSION_POINT_NAME.extensions()
      .filter(FileBasedIndexExtension::dependsOnFileContent)
      .filter(FileBasedIndexExtension::canBeShared)
      .filter(ex -> !(ex instanceof StubUpdatingIndex))
      .collect(Collectors.toList());
    this.exportableStubIndexExtensions = StubIndexExtension.EP_NAME.getExtensionList();
  }

  public void addSupportedOs(@NotNull Collection<IndexInfrastructureOs> osToAdd) {
    // Adding an OS already in the set has no effect, since the set is an EnumSet.
    mySupportedOses.addAll(osToAdd);
  }

  public void registerCapability(@NotNull IndexInfrastructureCapability capability, @NotNull Map<String, String> versions) {
    // Registering the same capability again replaces its earlier version map.
    myCapabilities.put(capability, versions);
  }

  public void withActualHashGeneratorVersions(@NotNull List<SharedIndexContentHash> providers) {
    // Clears first so the given list fully replaces the providers rather than adding to them; an
    // empty list leaves no hash provider versions.
    myHashProviders.clear();
    myHashProviders.addAll(providers);
  }

  public @NotNull IndexInfrastructureVersion getIndexVersion() {
    // Every version map except capabilities and OSes is recomputed on each call, so the result
    // reflects extensions registered at call time.
    return new IndexInfrastructureVersion(
      myCapabilities,
      mySupportedOses,
      getBaseIndexVersions(),
      filedBasedIndexVersions(exportableFileBasedIndexExtensions),
      stubIndexVersions(exportableStubIndexExtensions),
      stubFileElementTypeVersions(),
      getAllCompositeBinaryFileStubBuilderVersions(),
      hashProviderVersions(myHashProviders)
    );
  }

  private static @NotNull String getProductVersion() {
    ApplicationInfo info = ApplicationInfo.getInstance();
    // Joins the major version and the main part of the minor version with a dot, for example "12"
    // and "3" give "12.3".
    return info.getMajorVersion() + "." + info.getMinorVersionMainPart();
  }

  private static @NotNull Map<String, String> getBaseIndexVersions() {
    // Uses a sorted builder so the keys come out in a fixed alphabetical order.
    ImmutableSortedMap.Builder<String, String> builder = ImmutableSortedMap.naturalOrder();
    builder.put("shared_indexes_format", IndexInfrastructureVersion.SHARED_INDEXES_VERSIONS_FORMAT_VERSION);
    builder.put("metadata_version", "6");

    builder.put("vfs_version", String.valueOf(FSRecords.getVersion()));
    builder.put("persistent_enumerator_version", String.valueOf(PersistentEnumerator.getVersion()));
    builder.put("use_btree", String.valueOf(true));
    builder.put("hashes_enumerator_version", String.valueOf(ContentHashEnumerator.getVersion()));
    builder.put("hashes_algorithm_version", String.valueOf(IndexedHashesSupport.getVersion()));
    builder.put("inverted_index_version", String.valueOf(0));
    builder.put("product_version", getProductVersion());

    return builder.build();
  }

  private static @NotNull Map<String, FileBasedIndexVersionInfo> filedBasedIndexVersions(
    @NotNull List<FileBasedIndexExtension<?, ?>> fileBasedIndexExtensions
  ) {
    HashMap<String, FileBasedIndexVersionInfo> builder = new HashMap<>();
    for (FileBasedIndexExtension<?, ?> extension : fileBasedIndexExtensions) {
      ID<?, ?> indexId = extension.getName();
      String name = indexId.getName();
      FileBasedIndexVersionInfo newValue = new FileBasedIndexVersionInfo(
        SharedIndexExtension.getFileBasedIndexVersion(extension),
        extension.needsForwardIndexWhenSharing()
      );
      // put returns the previous value, which lets a second registration under the same index name
      // be detected; the later registration wins.
      FileBasedIndexVersionInfo oldValue = builder.put(name, newValue);
      if (oldValue != null && !oldValue.equals(newValue)) {
        LOG.warn("Multiple declarations of the same file based index: " + name +
                 ", old value " + oldValue + ", new value: " + newValue);
      }
    }
    return builder;
  }

  private static @NotNull Map<String, String> stubIndexVersions(
    @NotNull List<StubIndexExtension<?, ?>> stubIndexExtensions
  ) {
    HashMap<String, String> builder = new HashMap<>();
    // Stub index versions depend on the stub updating index version, so it must be registered;
    // otherwise the whole computation fails with a RuntimeException.
    FileBasedIndexExtension<?, ?> stubUpdatingIndex = FileBasedIndexExtension.EXTENSION_POINT_NAME.findFirstSafe(
      extension -> extension.getName().equals(StubUpdatingIndex.INDEX_ID));
    if (stubUpdatingIndex == null) {
      throw new RuntimeException("Failed to find " + StubUpdatingIndex.INDEX_ID);
    }
    // Prefixes every stub index version with the stub updating index version, for example 45 and 3
    // give "45:3". A change in either one then changes the stub index entry.
    String commonPrefix = stubUpdatingIndex.getVersion() + ":";
    for (StubIndexExtension<?, ?> ex : stubIndexExtensions) {
      String name = ex.getKey().getName();
      String newValue = commonPrefix + ex.getVersion();
      String oldValue = builder.put(name, newValue);
      if (oldValue != null && !oldValue.equals(newValue)) {
        LOG.warn("Multiple declarations of the same stub based index: " + name +
                 ", old value " + oldValue + ", new value: " + newValue);
      }
    }
    return builder;
  }

  private static @NotNull Map<String, String> hashProviderVersions(
    @NotNull Collection<SharedIndexContentHash> providers
  ) {
    HashMap<String, String> builder = new HashMap<>();
    for (SharedIndexContentHash provider : providers) {
      String name = provider.getProviderId();
      String newValue = provider.getVersion();
      // Keyed by provider id, so two providers with the same id leave only the later version.
      String oldValue = builder.put(name, newValue);
      if (oldValue != null && !oldValue.equals(newValue)) {
        LOG.warn("Multiple declarations of the same hash provider: " + name +
                 ", old value " + oldValue + ", new value: " + newValue);
      }
    }
    return builder;
  }

  private static @NotNull Map<String, String> getAllCompositeBinaryFileStubBuilderVersions() {
    Map<String, String> result = new HashMap<>();
    for (Map.Entry<FileType, BinaryFileStubBuilder> entry : BinaryFileStubBuilders.INSTANCE.getAllRegisteredExtensions().entrySet()) {
      BinaryFileStubBuilder builder = entry.getValue();
      // Only composite binary stub builders are recorded, keyed by file type name; other builders
      // add no entry.
      if (builder instanceof BinaryFileStubBuilder.CompositeBinaryFileStubBuilder) {
        result.put(
          entry.getKey().getName(),
          StubSharedIndexExtension.getBinaryFileStubBuilderVersion((BinaryFileStubBuilder.CompositeBinaryFileStubBuilder)builder)
        );
      }
    }
    return result;
  }

  private static @NotNull List<IFileElementType> getAllStubFileElementTypes() {
    // Keeps only language file types whose language has a parser definition and maps each to its
    // file node type. Several file types sharing one language therefore produce repeated element
    // types.
    return Arrays.stream(FileTypeManager.getInstance().getRegisteredFileTypes())
      .filter(type -> type instanceof LanguageFileType)
      .map(type -> ((LanguageFileType)type).getLanguage())
      .map(LanguageParserDefinitions.INSTANCE::forLanguage)
      .filter(Objects::nonNull)
      .map(ParserDefinition::getFileNodeType)
      .collect(Collectors.toList());
  }

  private static @NotNull Map<String, String> stubFileElementTypeVersions() {
    HashMap<String, String> builder = new HashMap<>();
    for (IFileElementType fileElementType : getAllStubFileElementTypes()) {
      // Only stub file element types get a version; plain file element types are skipped.
      if (fileElementType instanceof IStubFileElementType) {
        int stubVersion = StubSharedIndexExtension.getStubFileElementBaseVersion((IStubFileElementType)fileElementType);
        String name = StubSharedIndexExtension.getStubFileElementTypeKey((IStubFileElementType)fileElementType);
        String newVersion = Integer.toString(stubVersion);
        // Repeated element types from file types that share a language are expected here; a
        // warning is logged only when their versions differ.
        String oldValue = builder.put(name, newVersion);
        if (oldValue != null && !oldValue.equals(newVersion)) {
          LOG.warn("Multiple declarations of the same IFileElementType: " + name +
                   ", old version " + oldValue + ", new version: " + newVersion);
        }
      }
    }
    return builder;
  }

  public @NotNull Set<FileType> getNoSizeLimitApplicableFileTypes() {
    //Collect the file types with size limit not applicable from all exportable FileBasedIndexExtensions
    return exportableFileBasedIndexExtensions.stream()
      .flatMap(extension -> extension.getFileTypesWithSizeLimitNotApplicable().stream())
      .collect(Collectors.toSet());
  }
}
