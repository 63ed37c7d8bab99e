// Stand-in for Google Play Games services, which no registry here serves: scores and achievements
// are written to the log, and the views are Intents that carry what they were given.
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Games {

    public static final String API = "games";
    public static final String SCOPE_GAMES = "games";

    public static final class Leaderboards {

        public static Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
            return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES").putExtra("leaderboardId", leaderboardId);
        }

        public static void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            Log.d("Games", "submitScore " + leaderboardId + " " + score);
        }
    }

    public static final class Achievements {

        public static Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
        }

        public static void increment(GoogleApiClient client, String achievementId, int steps) {
            Log.d("Games", "increment " + achievementId + " " + steps);
        }

        public static void unlock(GoogleApiClient client, String achievementId) {
            Log.d("Games", "unlock " + achievementId);
        }
    }

}
