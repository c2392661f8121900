/*
 * Single callback that receives the end location when navigation finishes.
 */
package com.alveno.websdk;

import com.alveno.websdk.model.AlveNoLocation;

public interface AlveNoNavigationListener {

    /**
     * 导航结束
     * @param endLoc 导航终点
     */
    void didFinishNavigation(AlveNoLocation endLoc);
}
