// Stand-in for Google Mobile Ads (an ad service, not served here): the reward a rewarded ad gives.
package com.google.android.gms.ads.rewarded;

public class RewardItem {
    private final int _amount;
    private final String _type;

    RewardItem(int amount, String type) {
        _amount = amount;
        _type = type;
    }

    public int getAmount() {
        return _amount;
    }

    public String getType() {
        return _type;
    }
}
