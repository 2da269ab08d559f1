/*
 * A single refresh() callback; MainView inherits it, as does anything else implementing it.
 */
package com.priravik.driver.app;

public interface Refreshable {
    void refresh();
}
