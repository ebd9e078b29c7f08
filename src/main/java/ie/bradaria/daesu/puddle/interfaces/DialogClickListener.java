/*
 * Five no-argument callbacks that an implementer receives for dialog button clicks.
 */
package ie.bradaria.daesu.puddle.interfaces;

public interface DialogClickListener {
    void onRateThisAppNoClick();
    void onUserRedeemClick();
    void onUserNoClick();
    void onStaffNoClick();
    void onStaffRedeemClick();
}
