package unnamed;

/**
 * Layout ids, each starting out as its R.layout value.
 */
public abstract class LayoutIds2 {
    public static int privacyPolicyDialog = R.layout.privacy_policy_dialog;
}
