package unnamed;

import com.obrovel.showgeniolucasreflexiones.R;

public final class RString {
    public static final int app_name = R.string.app_name;
    public static final int title_unknown = R.string.title_unknown;
}
