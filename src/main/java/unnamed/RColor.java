package unnamed;

import com.obrovel.showgeniolucasreflexiones.R;

public final class RColor {
    public static final int color_noti_background = R.color.color_noti_background;
}
