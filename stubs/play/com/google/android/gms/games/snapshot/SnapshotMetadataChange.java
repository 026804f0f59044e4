/* Stand-in for the Play Games v2 SDK's SnapshotMetadataChange (see PlayGames): no changes to make. */
package com.google.android.gms.games.snapshot;

public final class SnapshotMetadataChange {
  public static final class Builder {
    public SnapshotMetadataChange build() {
      return new SnapshotMetadataChange();
    }
  }
}
