/*
 * Stand-in for the Play Games Services v2 SDK (play-services-games-v2), a sign-in service that
 * can't be had here. Its player is not signed in, as on a device without a Play Games account, so
 * each call that needs one fails with status 4 (SIGN_IN_REQUIRED); a test may sign one in by
 * setting player. Signed in, scores and saved games are kept in this process; a test may put the
 * saved games in conflict by setting remote. Public, with only the members the host's reflection
 * calls.
 */
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public final class PlayGames {
  /** The signed-in player's id; null while no player is signed in. */
  public static volatile String player;
  /** Another device's version of every saved game; while set, opening one finds the two in conflict. */
  public static volatile byte[] remote;
  /** Best score by leaderboard and player, and saved games by name. */
  static final Map<String, Long> scores = new ConcurrentHashMap<>();
  static final Map<String, byte[]> snapshots = new ConcurrentHashMap<>();

  private PlayGames() {
  }

  public static SignInClient getGamesSignInClient(Activity activity) {
    return new SignInClient();
  }

  public static PlayersClient getPlayersClient(Activity activity) {
    return new PlayersClient();
  }

  public static LeaderboardsClient getLeaderboardsClient(Activity activity) {
    return new LeaderboardsClient();
  }

  public static SnapshotsClient getSnapshotsClient(Activity activity) {
    return new SnapshotsClient();
  }

  /** A failure the SDK reports with a status code. */
  public static final class StatusException extends Exception {
    private final int status;

    StatusException(int status, String message) {
      super(status + ": " + message);
      this.status = status;
    }

    public int getStatusCode() {
      return status;
    }
  }

  private static <T> Task<T> signedIn(Supplier<T> work) {
    return player == null ? Task.failed(new StatusException(4, "SIGN_IN_REQUIRED")) : Task.done(work.get());
  }

  public static final class AuthenticationResult {
    public boolean isAuthenticated() {
      return player != null;
    }
  }

  public static final class SignInClient {
    public Task<AuthenticationResult> isAuthenticated() {
      return Task.done(new AuthenticationResult());
    }

    /** No account to pick here: answers the current state. */
    public Task<AuthenticationResult> signIn() {
      return Task.done(new AuthenticationResult());
    }
  }

  public static final class Player {
    public String getPlayerId() {
      return player;
    }

    public String getDisplayName() {
      return player;
    }
  }

  public static final class PlayersClient {
    public Task<Player> getCurrentPlayer() {
      return signedIn(Player::new);
    }
  }

  public static final class LeaderboardsClient {
    public Task<Void> submitScoreImmediate(String leaderboard, long score) {
      return signedIn(() -> {
        scores.merge(leaderboard + "/" + player, score, Math::max);
        return null;
      });
    }
  }

  public static final class SnapshotContents {
    private byte[] bytes;

    SnapshotContents(byte[] bytes) {
      this.bytes = bytes;
    }

    public byte[] readFully() {
      return bytes.clone();
    }

    public boolean writeBytes(byte[] content) {
      bytes = content.clone();
      return true;
    }
  }

  public static final class Snapshot {
    final String name;
    final SnapshotContents contents;

    Snapshot(String name, byte[] bytes) {
      this.name = name;
      contents = new SnapshotContents(bytes);
    }

    public SnapshotContents getSnapshotContents() {
      return contents;
    }

    public SnapshotMetadata getMetadata() {
      return new SnapshotMetadata(name);
    }
  }

  /** A saved game's name; this store keeps no times, so each version was modified at 0. */
  public static final class SnapshotMetadata {
    private final String name;

    SnapshotMetadata(String name) {
      this.name = name;
    }

    public String getUniqueName() {
      return name;
    }

    public long getLastModifiedTimestamp() {
      return 0;
    }
  }

  /**
   * An opened saved game; while remote is set, its conflict instead, which holds this device's
   * version and another's and whose id is the game's name.
   */
  public static final class DataOrConflict {
    private final Snapshot snapshot;
    private final Snapshot conflicting;

    DataOrConflict(Snapshot snapshot, Snapshot conflicting) {
      this.snapshot = snapshot;
      this.conflicting = conflicting;
    }

    public boolean isConflict() {
      return conflicting != null;
    }

    public Snapshot getData() {
      return isConflict() ? null : snapshot;
    }

    public DataOrConflict getConflict() {
      return isConflict() ? this : null;
    }

    public String getConflictId() {
      return snapshot.name;
    }

    public Snapshot getSnapshot() {
      return snapshot;
    }

    public Snapshot getConflictingSnapshot() {
      return conflicting;
    }
  }

  /** The saved games' metadata, by index; also the listing's result, whose get gives it. */
  public static final class SnapshotMetadataBuffer {
    private final List<String> names;

    SnapshotMetadataBuffer(List<String> names) {
      this.names = names;
    }

    public SnapshotMetadataBuffer get() {
      return this;
    }

    public int getCount() {
      return names.size();
    }

    public SnapshotMetadata get(int index) {
      return new SnapshotMetadata(names.get(index));
    }

    public void release() {
    }
  }

  public static final class SnapshotsClient {
    public Task<DataOrConflict> open(String name, boolean create) {
      if (player != null && !create && !snapshots.containsKey(name)) {
        return Task.failed(new StatusException(26570, "SNAPSHOT_NOT_FOUND"));
      }
      byte[] other = remote;
      return signedIn(() -> new DataOrConflict(new Snapshot(name, snapshots.getOrDefault(name, new byte[0])),
          other == null ? null : new Snapshot(name, other)));
    }

    /** Lists the saved games held here, by name; there is no server to reload from. */
    public Task<SnapshotMetadataBuffer> load(boolean forceReload) {
      return signedIn(() -> new SnapshotMetadataBuffer(snapshots.keySet().stream().sorted().toList()));
    }

    public Task<Snapshot> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
      return signedIn(() -> {
        snapshots.put(snapshot.name, snapshot.contents.readFully());
        return snapshot;
      });
    }

    /** Closes an opened saved game without keeping its changes; nothing is held open here. */
    public Task<Void> discardAndClose(Snapshot snapshot) {
      return signedIn(() -> null);
    }
  }
}
