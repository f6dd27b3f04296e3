/*
 * Stand-in for AdMob's OnUserEarnedRewardListener (AdMob is not served here).
 */
package ads;

import rewarded.Reward;

public interface RewardEarnedListener {
    void onRewardEarned(Reward reward);
}
