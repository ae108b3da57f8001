/*
 * Declares the snapshot operations: check, register and locate a repository, then create, list,
 * fetch, delete and restore snapshots, and read recovery status. IndexAPI extends it, and
 * IndexApiImpl implements it through the /_snapshot and /_recovery endpoints.
 */
package com.pb.spectrum.component.api.index.elasticsearch.index;

import java.util.List;
import java.util.Map;

public interface IndexSnapshotRestoreAPI {

    boolean repoExists(String repoName);

    Map<String, Object> getSnapshot(String repoName, String snapshotName);

    List<Map> getSnapshots(String repoName);

    void createSnapshotRepo(String repoName, String sharedPath, String repoType);

    void createSnapshot(String repoName, String snapshotName, String indexName, boolean includeGlobalState);

    void deleteSnapshot(String repoName, String snapshotName);

    void restoreSnapshot(String repoName, String snapshotName, String indexName, boolean includeGlobalState);

    Map getRestoreStatus();

    String getRepositoryPath(String configRepoName);
}
