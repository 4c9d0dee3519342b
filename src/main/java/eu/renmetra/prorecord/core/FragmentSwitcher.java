/*
 * Keeps one activity's screen in a single container, R.id.main_root_layout, by replacing whatever
 * is there with a fragment chosen by tag. getFragment builds fragments from the tag and a string
 * argument array. It caches one instance per tag and rebuilds it when the arguments change. A
 * stack of tags drives backToPrevious, canGoBack and refreshFragment, and lastKnownArgs lets a
 * screen be rebuilt with its old arguments when it is returned to. Every public method is
 * synchronized on the switcher.
 */
package eu.renmetra.prorecord.core;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import eu.renmetra.prorecord.R;
import eu.renmetra.prorecord.activities.activecutout.ActiveCutOutFragment;
import eu.renmetra.prorecord.activities.effects.EffectGainFragment;
import eu.renmetra.prorecord.activities.effects.EffectNormalizeFragment;
import eu.renmetra.prorecord.activities.effects.EffectSilenceFragment;
import eu.renmetra.prorecord.activities.effects.EffectsMainFragment;
import eu.renmetra.prorecord.activities.features.FeaturesDetailsFragment;
import eu.renmetra.prorecord.activities.features.FeaturesListFragment;
import eu.renmetra.prorecord.activities.main.GoogleMapsFragment;
import eu.renmetra.prorecord.activities.main.MainFragment;
import eu.renmetra.prorecord.activities.main.MainPagerFragment;
import eu.renmetra.prorecord.activities.recordings.RecordingsActivityRootFragment;
import eu.renmetra.prorecord.activities.recordings.RecordingsDetailsFragment;
import eu.renmetra.prorecord.activities.setup.SetupStorageFragment;
import eu.renmetra.prorecord.activities.timerecord.TimeRecordFragment;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

public class FragmentSwitcher {

    public static final String TAG_FRAGMENT_MAIN_PAGER = "TAG_FRAGMENT_MAIN_PAGER";
    public static final String TAG_FRAGMENT_MAIN = "TAG_FRAGMENT_MAIN";
    public static final String TAG_FRAGMENT_RECORDINGS = "TAG_FRAGMENT_RECORDINGS";
    public static final String TAG_FRAGMENT_FEATURES = "TAG_FRAGMENT_FEATURES";
    public static final String TAG_FRAGMENT_TIME_RECORDINGS = "TAG_FRAGMENT_TIME_RECORDINGS";
    public static final String TAG_FRAGMENT_FEATURES_DETAILS = "TAG_FRAGMENT_FEATURES_DETAILS";
    public static final String TAG_FRAGMENT_RECORDINGS_DETAILS = "TAG_FRAGMENT_RECORDINGS_DETAILS";
    public static final String TAG_FRAGMENT_GOOGLE_MAPS = "TAG_FRAGMENT_GOOGLE_MAPS";
    public static final String TAG_FRAGMENT_SETUP_STORAGE = "TAG_FRAGMENT_SETUP_STORAGE";
    public static final String TAG_FRAGMENT_EFFECTS_MAIN = "TAG_FRAGMENT_EFFECTS_MAIN";
    public static final String TAG_FRAGMENT_EFFECTS_SILENCE = "TAG_FRAGMENT_EFFECTS_SILENCE";
    public static final String TAG_FRAGMENT_EFFECTS_GAIN = "TAG_FRAGMENT_EFFECTS_GAIN";
    public static final String TAG_FRAGMENT_EFFECTS_NORMALIZE = "TAG_FRAGMENT_EFFECTS_NORMALIZE";
    public static final String TAG_FRAGMENT_CUT_OUT = "TAG_FRAGMENT_CUT_OUT";

    private static final String TAG = "FragmentSwitcher";

    private AppCompatActivity act;
    /**
     * Holds one cached fragment per tag. getFragment reuses an entry only while the arguments
     * match, and removeFragment and refreshFragment drop it.
     */
    private Map<String, Fragment> activeFragments;
    /**
     * Navigation history of tags with the newest on top; the same tag may appear more than once.
     */
    private Stack<String> fragmentsStack;
    /**
     * Holds the last non-null argument array given for each tag. getFragment never overwrites it
     * with null, so a later call without arguments keeps the old values.
     */
    private Map<String, String[]> lastKnownArgs;

    public FragmentSwitcher(AppCompatActivity activity) {
        act = activity;
        activeFragments = new HashMap<>();
        fragmentsStack = new Stack<>();
        lastKnownArgs = new HashMap<>();

        // This listener only logs. showFragment never adds its transactions to the FragmentManager
        // back stack, so the history lives in fragmentsStack.
        act.getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                Log.d(TAG, "BackStack changed.");
            }
        });
    }

    public synchronized String[] getLastKnownArgs(String tag){
        return lastKnownArgs.get(tag);
    }

    public synchronized void clearKnownArgs(String tag){
        lastKnownArgs.remove(tag);
    }

    public synchronized void showFragment(String tag){
        showFragment(tag, null, true);
    }

    public synchronized void showFragment(String tag, String[] args) {
        showFragment(tag, args, true);
    }

    /**
     * With putOnStack false the screen changes but the history does not, so backToPrevious will
     * not return to this screen.
     */
    public synchronized void showFragment(String tag, String[] args, boolean putOnStack) {
        if(putOnStack) {
            fragmentsStack.push(tag);
            Log.d(TAG, "Fragment added to stack: " + tag + " Count: " + fragmentsStack.size());
        }
        Log.d(TAG, "Wyswietlamy:"+tag);
        FragmentManager fragmentManager = act.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.replace(R.id.main_root_layout, getFragment(tag, args), tag).commit();
    }

    public synchronized void backToPrevious() {
        // Pops the current tag, then pops the previous one as well, because showFragment pushes it
        // again. For example, [A, B, C] becomes [A, B] and B is shown with its last known args.
        // With one entry or none, nothing changes.
        if (fragmentsStack.size() > 1) {
            fragmentsStack.pop();
            String prevTag = fragmentsStack.pop();
            Log.d(TAG, "Fragment get from stack: " + prevTag);
            showFragment(prevTag, getLastKnownArgs(prevTag));
        } else {
            Log.d(TAG, String.format("%s jestm ostatni na stosie i nie mam jak isc wstecz.", fragmentsStack.isEmpty() ? null : fragmentsStack.peek()));
        }
    }

    public synchronized Fragment getFragmentIfExists(String tag){
        return activeFragments.containsKey(tag) ? activeFragments.get(tag) : null;
    }

    public synchronized Fragment getFragment(String tag, String[] args) {
        Fragment fr = null;
        // When args is null the arguments count as equal, so any cached instance is returned,
        // whatever arguments it was built with.
        boolean argsAreEqual = true;
        if(args != null){
            // Arguments match only when a previous array exists, the lengths agree and every
            // element matches by content. A cached ["5"] with a new ["5"] reuses the fragment; a
            // new ["6"] builds a fresh one.
            String[] oldArgs = getLastKnownArgs(tag);
            if(oldArgs != null) {
                if (args.length == oldArgs.length) {
                    for (int i = 0; i < args.length; i++) {
                        if (!args[i].contentEquals(oldArgs[i])) {
                            argsAreEqual = false;
                            break;
                        }
                    }
                } else {
                    argsAreEqual = false;
                }
            } else {
                argsAreEqual = false;
            }
        }
        if(activeFragments.containsKey(tag) && argsAreEqual) {
            fr = activeFragments.get(tag);
        } else {
            // FEATURES_DETAILS through EFFECTS_NORMALIZE read args, so they need a non-null array
            // of one or two elements. FEATURES_DETAILS parses args[0] as an int and GOOGLE_MAPS
            // parses both elements as doubles.
            switch(tag){
                case TAG_FRAGMENT_MAIN_PAGER: fr = MainPagerFragment.newInstance();break;
                case TAG_FRAGMENT_MAIN: fr = MainFragment.newInstance();break;
                case TAG_FRAGMENT_RECORDINGS: fr = RecordingsActivityRootFragment.newInstance();break;
                case TAG_FRAGMENT_FEATURES: fr = FeaturesListFragment.newInstance();break;
                case TAG_FRAGMENT_TIME_RECORDINGS: fr = TimeRecordFragment.newInstance();break;
                case TAG_FRAGMENT_FEATURES_DETAILS: fr = FeaturesDetailsFragment.newInstance(Integer.parseInt(args[0]));break;
                case TAG_FRAGMENT_RECORDINGS_DETAILS: fr = RecordingsDetailsFragment.newInstance(args[0], args[1]);break;
                case TAG_FRAGMENT_GOOGLE_MAPS: fr = GoogleMapsFragment.newInstance(Double.parseDouble(args[0]),Double.parseDouble(args[1]));break;
                case TAG_FRAGMENT_SETUP_STORAGE: fr = SetupStorageFragment.newInstance(args[0], args[1]);break;
                case TAG_FRAGMENT_EFFECTS_MAIN: fr = EffectsMainFragment.newInstance(args[0], args[1]);break;
                case TAG_FRAGMENT_EFFECTS_SILENCE: fr = EffectSilenceFragment.newInstance(args[0], args[1]);break;
                case TAG_FRAGMENT_EFFECTS_GAIN: fr = EffectGainFragment.newInstance(args[0], args[1]);break;
                case TAG_FRAGMENT_EFFECTS_NORMALIZE: fr = EffectNormalizeFragment.newInstance(args[0], args[1]);break;
                case TAG_FRAGMENT_CUT_OUT: fr = ActiveCutOutFragment.newInstance();break;
            }
            // The new instance replaces any cached one for the tag. Non-null arguments are kept
            // for the next comparison, for backToPrevious and for refreshFragment.
            activeFragments.put(tag, fr);
            if (args != null) lastKnownArgs.put(tag, args);
        }
        return fr;
    }

    public synchronized void removeFragment(String tag) {
        // Drops the cached instance and the oldest occurrence of the tag in the history.
        // lastKnownArgs and the fragment now on screen are left as they are.
        activeFragments.remove(tag);
        fragmentsStack.remove(tag);
    }

    /**
     * Drops the cached instance so showFragment builds a fresh one. It also pops the tag off the
     * top of the stack, and showFragment pushes it back.
     */
    public synchronized void refreshFragment() {
        if(fragmentsStack.size()>0) {
            String tag = fragmentsStack.pop();
            activeFragments.remove(tag);
            showFragment(tag,getLastKnownArgs(tag));
        }
    }

    /**
     * Returns one tag per line in HashMap order, not navigation order; an empty cache gives an
     * empty string.
     */
    public synchronized String printActiveFragments(){
        StringBuilder st = new StringBuilder();
        Iterator<Map.Entry<String, Fragment>> it = activeFragments.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry<String, Fragment> pair = it.next();
            st.append(pair.getKey() + "\n");
        }
        return st.toString();
    }

    /**
     * Uses the same test as backToPrevious, so true means a back call will change the screen.
     */
    public synchronized boolean canGoBack(){
        return fragmentsStack.size() > 1;
    }
}
