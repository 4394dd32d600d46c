package app.calls;

public final class DrawableResources {

    /**
     * Entry 0 of type 0x0f, assigned in the static block below.
     */
    public static final int ic_contacts_clr_48cv_44dp;

    // Assigned at class initialization, so this is not a compile-time constant.
    static {
        ic_contacts_clr_48cv_44dp = 0x7f0f0000;
    }
}
