package lib.features;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import bolts.Task;

/**
 * Always call initialize
 */
public class Feature {

    public static Context Context;
    public String _id;
    public String status;
    public int votes;

    /**
     *
     * @param context Activity or ApplicationContext
     */
    public static void initialize(Context context) {
        Context = context;
    }

    /**
     * If you do NOT initialize this class, you will get null pointer exceptions
     *
     * @return Task FALSE if unable to send or if they already voted
     */
    public static Task vote(Feature feature) {
        if (feature._id.length() > 1024) {
            feature._id = feature._id.substring(0, 1023);
        }
        String votedKey = "Feature" + "|" + feature._id;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Context);
        boolean alreadyVoted = pref.getBoolean(votedKey, false);
        if (!alreadyVoted){
            pref.edit().putBoolean(votedKey, true).commit();
        }else{
            return Task.forResult(false);
        }

        return FeaturesApi.add(feature._id, feature.status);
    }
}
