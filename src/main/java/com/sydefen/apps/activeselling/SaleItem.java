/*
 * Holds one sale item's identity, image, daily target and success and failure tallies, with a
 * derived success rate and remaining target. SalesManager creates and updates these objects.
 */
package com.sydefen.apps.activeselling;

import android.graphics.Bitmap;

public class SaleItem {
	private String name;
	private String imagePath;
	private Bitmap image;
    private String id;
    private int successCount = 0;
    private int failCount = 0;
    private boolean isActive   = false;
    /**
     * Both start at 0, and each SalesManager refresh overwrites them with the server's values.
     */
    private Integer dayTarget, targetSalesDone;

    public SaleItem(String name, String imagePath, String id) {
        dayTarget = 0;
        targetSalesDone = 0;

        this.name = name;
        this.imagePath = imagePath;
        this.id = id;
    }

    public String getId() {
        return this.id.toString();
    }
	
	public String getImagePath() {
		return this.imagePath;
	}

    public String getName() { return this.name; }

    public int getFailCount() { return this.failCount; }

    /**
     * Target minus sales done, e.g. 10 - 3 = 7; the result goes negative once sales done passes
     * the target.
     */
    public Integer getRemainingSales() { return dayTarget - targetSalesDone; }

    public int getSuccessCount() { return this.successCount; }

    public Bitmap getImage() { return this.image; }

    public double getSuccessRate() {
        double result = 0.00;
        if ((this.successCount + this.failCount) > 0) {
            // Percentage of successes over all attempts; for example, 3 successes and 1 failure
            // give 75.0. With no attempts it stays 0.0.
            result = (double)this.successCount * 100 / (this.successCount + this.failCount);
        }
        return result;
    }

    public Integer getDayTarget() { return dayTarget; };

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
        // Drops the cached bitmap so it cannot belong to the old path.
        this.image = null;
    }

    /**
     * targetSalesDone is left as is, so remaining sales are unaffected.
     */
    public void resetCounts() {
        this.successCount = 0;
        this.failCount = 0;
    }

    public void recordFailure() { this.failCount++;  }

    public void recordSuccess() {
        // A success also counts toward the day target, while a failure does not.
        this.targetSalesDone++;
        this.successCount++;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public void setDayTarget(Integer dayTarget) { this.dayTarget = dayTarget; }

    public void setTargetSalesDone(Integer targetSalesDone) { this.targetSalesDone = targetSalesDone; }
}
