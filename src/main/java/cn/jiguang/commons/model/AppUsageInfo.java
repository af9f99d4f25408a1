/*
 * Per-package usage record: a package name plus lists of traffic, time and state values, as
 * NetStatUtils.buildStatsMap fills them.
 */
package cn.jiguang.commons.model;

import java.util.ArrayList;
import java.util.List;

public class AppUsageInfo {
    public String packageName;
    public List trafficList = new ArrayList();
    public List timeList = new ArrayList();
    public List stateList = new ArrayList();
}
