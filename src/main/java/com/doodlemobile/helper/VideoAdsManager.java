/*
 * Builds one video slot per config from the listener and picks a slot to show. Each slot is
 * created by reflection from a class name chosen by ad type, then given depth index+1. Creation
 * runs only after a Handler delay, and any error code becomes a toast. showVideoAds walks the
 * slots from a rotating start and shows the first loaded one, with a minimum time between shows;
 * when nothing shows, it reloads everything. loadVideoAds reloads unloaded slots up to a depth on
 * the UI thread, and the lifecycle calls are passed on to each slot.
 */
package com.doodlemobile.helper;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

import java.util.Arrays;
import java.util.Comparator;

public class VideoAdsManager {

    /**
     * Starts true and is cleared by VideoAdmobSingle.init. createAllAds returns code 4 if it is
     * still true after a second AdMob slot is created.
     */
    public static boolean AdmobVersionLow=true;
    private static final String TAG="VideoAdsManager ";

    /**
     * Indexed by createAllAds's result: 1 UnityAds without placement, 2 missing AdMob app id, 3
     * low services version, 4 AdMob flag still set, 5 create or init exception.
     */
    private static String[] videoErrMsg={"OK","UnityAds Error, no placement.",
            "Admob Error, com.google.android.gms.ads.APPLICATION_ID not-found in AndroidManifest.",
            "Admob Error, google play services version is not correct, use 17.2.0.",
            "Admob Error, multi admob reward must use mediation-admobhigh-x.jar!",
            "Jar Error, Missing mediation-xxx.jar."};

    /**
     * Milliseconds; a show call within this time of the last success is dropped.
     */
    public static long TIME_MIN_SHOW_INTERVAL = 200;


    private VideoAdsBase[] mAds;
    /**
     * Every loop is bounded by this count, so before createAllAds runs they all do nothing.
     */
    private int totalAdsCount=0;

    public long timeLastSuccess=0;

    /**
     * The rotating start index for showVideoAds; it only advances under RoundRobin.
     */
    private int showTimes = 0;

    private DoodleAdsListener listener;

    public VideoAdsManager(DoodleAdsListener l)
    {
        listener=l;
        DoodleAds.activity=l.getActivity();
        totalAdsCount=0;

        // createAllAds is private and called only here, so when this flag is false no slots are
        // ever built.
        if(DoodleAds.DELAY_CreateVideoAds) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    try {
                        int err = createAllAds();
                        // 0 means success, so no toast; codes outside the message table are also
                        // ignored.
                        if (err > 0 && err < videoErrMsg.length)
                            DoodleAds.toastError(videoErrMsg[err]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } catch (Error e) {
                        e.printStackTrace();
                    }
                }
            }, DoodleAds.TIME_VIDEOADS_DELAY);
        }

    }

    // Returns an index into videoErrMsg, 0 on success.
    private int createAllAds(){
        DAdsConfig configs[] = listener.getVideoAdsConfigs();
        // If configs is null, the exception is caught, the count stays 0 and 0 is returned.
        try{
            totalAdsCount=configs.length;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        if(totalAdsCount<=0) return 0;

        DoodleAds.logInfo(DoodleAds.LogMainTitle,TAG," create video ads "+totalAdsCount);

        // Null configs leave null slots, and every loop skips those.
        mAds = new VideoAdsBase[totalAdsCount];
        int admobCount=0;
        int errorcode=0;
        for (int i = 0, size = configs.length; i < size; i++) {
            mAds[i] = null;
            String className = null;
            if(configs[i]!=null) {
                try {
                    if (configs[i].type == AdsType.UnityAds) {
                        className = "com.doodlemobile.helper.VideoUnityAdsSingle";
                        // Returns 1 at once. Slots created earlier stay, and later slots stay
                        // null.
                        if(configs[i].placement==null || configs[i].placement.equals("")) return 1;

                    } else if (configs[i].type == AdsType.Admob) {
                        className = "com.doodlemobile.helper.VideoAdmobSingle";
                        admobCount++;
                        // Only the second and later AdMob configs check the manifest meta-data.
                        // Exceptions there are printed and creation goes on.
                        if(admobCount>1) {
                            try {
                                ApplicationInfo info = listener.getActivity().getPackageManager().
                                        getApplicationInfo(listener.getActivity().getPackageName(), PackageManager.GET_META_DATA);
                                String admobID = info.metaData.getString("com.google.android.gms.ads.APPLICATION_ID");
                                if(admobID==null || admobID.equals("")) return 2;

                                int version = info.metaData.getInt("com.google.android.gms.version");
                                DoodleAds.logInfo(DoodleAds.LogMainTitle,TAG," admob version= "+ version);
                                // A meta-data version below 12451000 returns 3.
                                if(version < 12451000) return 3;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }else if (configs[i].type == AdsType.Vungle) {
                        className = "com.doodlemobile.helper.VideoVungleSingle";
                    }else if (configs[i].type == AdsType.IronSource) {
                        // IronSource needs SDK_Version 11 or more and both Facebook types need 14.
                        // Otherwise className stays null and only an error is logged.
                        if(DoodleAds.SDK_Version>=11)
                            className = "com.doodlemobile.helper.VideoIronSourceSingle";
                    }
                    else if (configs[i].type == AdsType.Facebook) {
                        if(DoodleAds.SDK_Version>=14)
                            className = "com.doodlemobile.helper.VideoFacebookSingle";
                    }
                    else if (configs[i].type == AdsType.FacebookBidder) {
                        if(DoodleAds.SDK_Version>=14)
                            className = "com.doodlemobile.helper.bidding.VideoFacebookBiddingAds";
                    }

                    try {
                        if (className != null) {
                            // Depth is i+1, so config 0 becomes depth 1. Any exception sets code 5
                            // and stops, leaving later slots null.
                            mAds[i] = (VideoAdsBase) DoodleAds.reflectCreate(className);

                            mAds[i].init(configs[i], i + 1, this, listener);
                        } else {
                            DoodleAds.logError(DoodleAds.LogMainTitle, " create videoads failed! " + configs[i].type, "ClassNotFound");
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        errorcode=5;
                        break;
                    }

                    // The flag is still true only if no VideoAdmobSingle.init cleared it.
                    if(admobCount>1 && AdmobVersionLow) {
                        errorcode=4;
                        break;
                    }

                } catch (Error e) {
                    // An Error is printed and the loop moves on to the next config.
                    e.printStackTrace();
                }

            }
        }

        return errorcode;

    }

    /**
     * Returns the live array, not a copy.
     */
    public AdsBase[] getAds() {
        return mAds;
    }

    public void showVideoAds(){
        showVideoAds(null);
    }

    public void showVideoAds(String place) {
        long nowtime = System.currentTimeMillis();
        // Example: with the last success at 1000 and now at 1150, 150 < 200, so the call is
        // dropped.
        if((nowtime-timeLastSuccess)<TIME_MIN_SHOW_INTERVAL){
            DoodleAds.logError(DoodleAds.LogMainTitle,TAG," show videoAds is called! but too short time now="+nowtime+
            "  last="+timeLastSuccess+" "+TIME_MIN_SHOW_INTERVAL);
            return ;
        }

        boolean succ = false;
        // With a place, only slots whose checkShowPlace accepts it are tried.
        if(place!=null){
            for (int i = 0; i < totalAdsCount; i++) {
                // Example: showTimes 1 and 3 slots gives the order 1, 2, 0.
                final int showindex = (showTimes + i) % totalAdsCount;
                if(mAds[showindex] != null && mAds[showindex].checkShowPlace(place)){
                    if(mAds[showindex].isLoaded() ){
                        boolean ret =  mAds[showindex].show();
                        if(ret){
                            succ=true;
                            DoodleAds.logInfo(DoodleAds.LogMainTitle,TAG,"show VideoAds success depth="+showindex+"  start="+showTimes);
                            if(DoodleAds.videoShowStrategy == DoodleAds.VideoShowStrategy.RoundRobin) showTimes = (showTimes + 1) % totalAdsCount;
                            timeLastSuccess = nowtime;
                            break;
                        }
                    }

                }
            }

        }else{
            // Sorts mAds in place by natural order, nulls last, and then runs the same rotating
            // walk over the sorted array.
            if(mAds!=null) Arrays.sort(mAds, Comparator.nullsLast(Comparator.naturalOrder()));
            for(int i=0;i<totalAdsCount;i++)
            {
                System.out.println("video ads sort: "+mAds[i]);
            }
            for (int i = 0; i < totalAdsCount; i++) {
                final int showindex = (showTimes + i) % totalAdsCount;
                if(mAds[showindex] != null){
                    if(mAds[showindex].isLoaded()  ){
                        boolean ret =  mAds[showindex].show();
                        if(ret){
                            succ=true;
                            DoodleAds.logInfo(DoodleAds.LogMainTitle,TAG,"show VideoAds success depth="+showindex+"  start="+showTimes);
                            if(DoodleAds.videoShowStrategy == DoodleAds.VideoShowStrategy.RoundRobin) showTimes = (showTimes + 1) % totalAdsCount;
                            timeLastSuccess = nowtime;
                            break;
                        }
                    }

                }
            }
        }

        // If no slot showed, including when none are built, every slot is asked to reload.
        if(!succ){
            DoodleAds.logInfo(DoodleAds.LogMainTitle,TAG,"show VideoAds failed");
            reloadAllVideoAds();
        }
    }

    /**
     * True if any slot that accepts place is loaded; the show interval is not checked.
     */
    public boolean isVideoAdsReady(String place){
        for (int i = 0; i < totalAdsCount ; i++) {
            if( mAds[i] != null && mAds[i].checkShowPlace(place) && mAds[i].isLoaded()) return true;
        }
        return false;
    }

    public void reloadAllVideoAds(){
        // Depths run from 1 to totalAdsCount, so this limit covers every slot.
        loadVideoAds(totalAdsCount);
    }
    public void loadVideoAds(final int depthlimit){
        DoodleAds.logInfo(DoodleAds.LogMainTitle,TAG,"load allVideoAds depth<"+depthlimit);
        // Runs later on the UI thread and only loads slots that are not loaded and whose depth is
        // at or below the limit.
        listener.getActivity().runOnUiThread(() -> {
            for (int i = 0; i < totalAdsCount ; i++) {
                if(mAds[i] != null && mAds[i].depth<=depthlimit && !mAds[i].isLoaded()){
                    mAds[i].load();
                }
            }
        });
    }

    public void onResume() {
        DoodleAds.logInfo(DoodleAds.LogMainTitle,TAG," onResume");
        for (int i = 0; i < totalAdsCount ; i++) {
            if(mAds[i] != null) {
                mAds[i].onResume();
                // Unlike loadVideoAds, this loads on the calling thread.
                if(!mAds[i].isLoaded()) mAds[i].load();
            }
        }
    }
    public void onPause() {
        DoodleAds.logInfo(DoodleAds.LogMainTitle,TAG," onPause");
        for (int i = 0; i < totalAdsCount ; i++) {
            if(mAds[i] != null) {
                mAds[i].onPause();
            }
        }
    }
    public void onDestroy() {
        DoodleAds.logInfo(DoodleAds.LogMainTitle,TAG," onDestroy");
        for (int i = 0; i < totalAdsCount ; i++) {
            if(mAds[i] != null) {
                // Each slot is destroyed, but the array and count are kept.
                mAds[i].destroy();
            }
        }
    }

}
