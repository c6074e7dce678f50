/*
 * Keeps constant text that several screens use.
 */
package mineren.zombie.onscreen;

public class MineRen_Const {

    // The privacy link shown under the ad grids.
    public static final String PRIVACY_POLICY = "<u>Privacy Policy</u>";
}
