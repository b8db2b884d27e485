/*
 * Describes the running IDE's shared-index infrastructure version and chooses which downloaded
 * shared-index metadata fits it. The wrapped version comes from a fresh IdeIndexesState snapshot,
 * or is passed in directly under unit tests. pickBestSuitableMetadata first rejects candidates on
 * hard rules: operating systems, base index versions, and a minimum count of matching file-based
 * indexes. It then ranks the rest by summed usage statistics, and isSuitableMetadata reuses it on
 * a single candidate. Equality and hashing delegate entirely to the wrapped version.
 */
package com.intellij.indexing.shared.platform.api;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.intellij.indexing.shared.metadata.SharedIndexMetadata;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

/**
 * Index infrastructure version of the running IDE.
 */
public final class IdeIndexInfrastructureVersion {
  private final IndexInfrastructureVersion myVersion;

  private IdeIndexInfrastructureVersion(@NotNull IndexInfrastructureVersion version) {
    myVersion = version;
  }

  public static @NotNull IdeIndexInfrastructureVersion getIdeVersion() {
    // Builds a new IdeIndexesState on every call, so the result reflects only the extensions
    // registered at that moment, with no extra OSes, capabilities or hash-provider overrides.
    return new IdeIndexInfrastructureVersion(new IdeIndexesState().getIndexVersion());
  }

  @TestOnly
  public static @NotNull IdeIndexInfrastructureVersion forTests(@NotNull IndexInfrastructureVersion version) {
    Logger.getInstance(IdeIndexInfrastructureVersion.class).assertTrue(ApplicationManager.getApplication().isUnitTestMode());
    // Exactly one OS is required because metadata is compared by checking that its OS set contains
    // all of the IDE's OSes.
    Logger.getInstance(IdeIndexInfrastructureVersion.class).assertTrue(version.getSupportedOs().size() == 1);
    return new IdeIndexInfrastructureVersion(version);
  }

  @Override
  public String toString() {
    return "IdeIndexInfrastructureVersion{" + myVersion + '}';
  }

  public @NotNull IndexInfrastructureVersion getVersion() {
    return myVersion;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof IdeIndexInfrastructureVersion)) return false;
    IdeIndexInfrastructureVersion version = (IdeIndexInfrastructureVersion)o;
    return myVersion.equals(version.myVersion);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myVersion);
  }

  public boolean isSuitableMetadata(@NotNull SharedIndexMetadata metadata) {
    // True only when this candidate passes every filter in pickBestSuitableMetadata; any score of
    // zero or more beats the initial -1, so the score itself does not matter here.
    return pickBestSuitableMetadata(Collections.singletonList(metadata)) == metadata;
  }

  public @Nullable SharedIndexMetadata pickBestSuitableMetadata(@NotNull Collection<SharedIndexMetadata> metadataCollection) {
    IndexInfrastructureVersion ideVersion = getVersion();

    int bestScore = -1;
    SharedIndexMetadata bestMetadata = null;

    for (SharedIndexMetadata metadata : metadataCollection) {
      IndexInfrastructureVersion version = metadata.getIndexInfrastructureVersion();
      // Metadata may support extra OSes, but it must include every OS the IDE reports.
      if (!version.getSupportedOs().containsAll(ideVersion.getSupportedOs())) {
        // Incompatible OS
        continue;
      }

      // Base index versions must match exactly, key for key and value for value, unlike the
      // partial matching used for file-based indexes below.
      if (!version.getBaseIndexes().equals(ideVersion.getBaseIndexes())) {
        // Incompatible base indexes
        continue;
      }

      // Entry-set intersection counts only indexes whose name and version both match.
      int commonFileBasedIndexesCount = Sets.intersection(version.getFileBasedIndexVersions().entrySet(),
                                                          ideVersion.getFileBasedIndexVersions().entrySet()).size();
      // A candidate needs at least three such indexes, so a file sharing only one or two exact
      // index versions is skipped before scoring.
      if (commonFileBasedIndexesCount < 3) {
        // Too few file based indexes with matching versions
        continue;
      }

      // Adds the recorded usage count of each IDE index that has the same version in the metadata.
      // For example, with IDE {A:1, B:2, C:3}, metadata {A:1, B:2, C:4} and usages A=10, B=5, the
      // score is 15.
      int fileBasedIndexScore = 0;
      for (Map.Entry<String, FileBasedIndexVersionInfo> entry : ideVersion.getFileBasedIndexVersions().entrySet()) {
        String fbiName = entry.getKey();
        FileBasedIndexVersionInfo versionInfo = version.getFileBasedIndexVersions().get(fbiName);
        Integer usages = metadata.getGenerationStatistics().getFileBasedIndexUsages().get(fbiName);
        if (versionInfo != null && usages != null && versionInfo.equals(entry.getValue())) {
          fileBasedIndexScore += usages;
        }
      }

      // Scores stub file element types the same way, using their own usage statistics; an element
      // type with no usage entry adds nothing.
      int stubFileElementsScore = 0;
      for (Map.Entry<String, String> entry : ideVersion.getStubFileElementTypeVersions().entrySet()) {
        String elementType = entry.getKey();
        String versionInfo = version.getStubFileElementTypeVersions().get(elementType);
        Integer usages = metadata.getGenerationStatistics().getStubFileElementTypeUsages().get(elementType);
        if (versionInfo != null && usages != null && versionInfo.equals(entry.getValue())) {
          stubFileElementsScore += usages;
        }
      }

      int versionScore = fileBasedIndexScore + stubFileElementsScore;
      // The strict comparison keeps the earliest candidate when scores tie. The result is null
      // when the collection is empty or every candidate was filtered out.
      if (bestScore < versionScore) {
        bestScore = versionScore;
        bestMetadata = metadata;
      }
    }

    return bestMetadata;
  }

  public boolean isStubIndexVersionMatch(@NotNull IndexInfrastructureVersion version) {
    // Only keys present on both sides with different values count as a mismatch; stub indexes
    // known to just one side do not make this return false.
    var hasMismatchingStubIndexVersions = !Maps.difference(
        version.getStubIndexVersions(),
        this.getVersion().getStubIndexVersions()
    ).entriesDiffering().isEmpty();
    if (hasMismatchingStubIndexVersions) {
      return false;
    }
    return true;
  }
}
