/*
 * Static helpers that ask the system ActivityManager and PackageManager, through the given
 * Context, about running services, tasks, processes, launcher entries and this app's own package.
 * They return name lists, yes/no answers or a version code. The methods keep no shared state. The
 * only internal call is the system-app check, which first fetches the launcher package list.
 * Several lists drop duplicates with List.contains, which scans the list for each entry.
 */
package com.cyrero.movetime.wifiwatch.smartband2.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Description:  process util
 */
public class AppProcessUtils {
    public static List<String> getRunningServiceClassNames(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for at most 1000 running services. The loop keeps the first occurrence of each
        // class name, so a service class listed in several entries appears once, in the order the
        // system reports.
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(1000);
        List<String> servicesList = new ArrayList<>();
        for (ActivityManager.RunningServiceInfo s : services) {
            if(!servicesList.contains(s.service.getClassName())){
                servicesList.add(s.service.getClassName());
            }
        }
        return servicesList;
    }

    public static List<String> getRunningServicePackageNames(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<String> servicesList = new ArrayList<>();
        // Same deduplication, keyed on package name, so two running services of one package give a
        // single entry.
        for (ActivityManager.RunningServiceInfo s : manager.getRunningServices(1000)) {
            if(!servicesList.contains(s.service.getPackageName())){
                servicesList.add(s.service.getPackageName());
            }
        }
        return servicesList;
    }

    public static boolean isTopActivity(Context context,String activityName){
        // A null context or an empty name returns false before any system service is touched.
        if (null == context || TextUtils.isEmpty(activityName))
            return false;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the most recent task is requested, because only its top activity is compared. The
        // match is exact against the fully qualified class name.
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);
        if(null != runningTaskInfos && runningTaskInfos.size() > 0)
        {
            if(activityName.equals(runningTaskInfos.get(0).topActivity.getClassName()))
            {
                return true;
            }
        }
        return false;
    }
    public static boolean isServiceForeground(Context context, String packageName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo s : manager.getRunningServices(1000)) {
            // Returns true at the first running service of the package that is marked foreground.
            // A package with only background services, or none, gives false.
            if (s.service.getPackageName().equals(packageName) && s.foreground) {
                return true;
            }
        }
        return false;
    }
    public static List<String> getLauncherPackageNames(Context context){

        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Resolves every activity that answers MAIN plus LAUNCHER. A package with several such
        // activities is added once per activity, since nothing is deduplicated here.
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
        List<String> launcherPackages = new ArrayList<>();
        for(ResolveInfo launcher : resolveInfos){
            launcherPackages.add(launcher.activityInfo.packageName);
        }

        return launcherPackages;

    }
    // 判断是否是系统应用
    public static boolean isSystemApp(Context ctx, String pkg) {
        // A package counts only if it has a launcher entry and carries FLAG_SYSTEM, so a system
        // package without a launcher activity also returns false.
        List<String> list = getLauncherPackageNames(ctx);
        if (list == null || pkg == null) {
            return false;
        }
        // 判断launch列表中是否含有此package
        if (list.contains(pkg)) {
            int flags = 0;
            try {
                PackageManager pm = ctx.getPackageManager();
                PackageInfo pi = pm.getPackageInfo(pkg, 0);
                flags = pi.applicationInfo.flags;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // A package that is not installed raises NameNotFoundException and is reported as
                // not a system app.
                return false;
            }
            if ((flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
                return true;
            }
        }
        return false;
    }

    public static List<String> getRunningTaskPackageNames(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Looks at up to 100 tasks. Each task adds its top activity's package, or its base
        // activity's package when the top's is empty, and top packages already listed are skipped.
        List<ActivityManager.RunningTaskInfo> runningTasks = manager.getRunningTasks(100);
        List<String> list = new ArrayList<>();
        for (ActivityManager.RunningTaskInfo info : runningTasks) {
            if (list.contains(info.topActivity.getPackageName())) {
                continue;
            }
            if (TextUtils.isEmpty(info.topActivity.getPackageName())) {
                if (!TextUtils.isEmpty(info.baseActivity.getPackageName())) {
                    list.add(info.baseActivity.getPackageName());
                }
                continue;
            }
            list.add(info.topActivity.getPackageName());
        }
        return list;
    }

    public static List<String> getRunningProcessNames(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcessInfos = manager.getRunningAppProcesses();
        List<String> list = new ArrayList<>();
        // Process names are added as reported, with no deduplication.
        for (ActivityManager.RunningAppProcessInfo info : appProcessInfos) {
            list.add(info.processName);
        }
        return list;
    }
    public static int getVersionCode(Context context){

        PackageManager pm = context.getPackageManager();
        int versioncode = 0;
        try {
            // Looks up this app's own package. If the lookup fails, the initial 0 is returned.
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versioncode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();

        }
        return versioncode;

    }

}
