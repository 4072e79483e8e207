// Stand-in for Capacitor's Plugin base class: the host hands each plug-in its bridge through setBridge.
package com.getcapacitor;

public class Plugin {

    protected Bridge bridge;

    public void setBridge(Bridge bridge) {
        this.bridge = bridge;
    }

    public Bridge getBridge() {
        return bridge;
    }
}
