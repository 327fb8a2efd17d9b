/*
 * Callback that receives list-page URL items to report as statistics.
 */
package com.mellario.browser.navigation;

public interface ListPagelistener {

    void statisticsUpdater(ListPageUrlItem urlItems);

}
