/** Stand-in for the MaterialShowcaseView library (uk.co.deanwild:materialshowcaseview), which no registry serves: settings shared by a sequence's items. */
package uk.co.deanwild.materialshowcaseview;

public class ShowcaseConfig {
    private long delay = 0;

    public ShowcaseConfig() {
    }

    /** Milliseconds to wait before each item is shown. */
    public void setDelay(long delay) {
        this.delay = delay;
    }

    public long getDelay() {
        return delay;
    }
}
