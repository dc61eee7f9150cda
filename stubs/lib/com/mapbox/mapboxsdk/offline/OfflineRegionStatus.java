// Stand-in for the Mapbox Maps SDK 9 (offline region status): the real SDK's offline database needs
// native code that ships only for Android devices, so this build uses its own.
package com.mapbox.mapboxsdk.offline;

public class OfflineRegionStatus {
    private final int downloadState;
    private final long completedResourceCount;
    private final long requiredResourceCount;

    OfflineRegionStatus(int downloadState, long completedResourceCount, long requiredResourceCount) {
        this.downloadState = downloadState;
        this.completedResourceCount = completedResourceCount;
        this.requiredResourceCount = requiredResourceCount;
    }

    public long getCompletedResourceCount() { return completedResourceCount; }
    public long getRequiredResourceCount() { return requiredResourceCount; }
    public boolean isComplete() { return completedResourceCount >= requiredResourceCount; }
    /** The stand-in counts the tiles from the bounds, so the count is always exact. */
    public boolean isRequiredResourceCountPrecise() { return true; }

    @Override
    public String toString() {
        return "OfflineRegionStatus{downloadState=" + downloadState + ", completedResourceCount=" + completedResourceCount
                + ", requiredResourceCount=" + requiredResourceCount + "}";
    }
}
