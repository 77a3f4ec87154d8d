package res;

import com.torlelia.nova_iassist.R;

/**
 * String resources that the measuring library shows.
 */
public class Strings {
    public static final int hemoglobinTestNotice = R.string.hemoglobin_test_notice;
    public static final int hemoglobinTestHint = R.string.hemoglobin_test_hint;
}
