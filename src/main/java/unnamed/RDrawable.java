package unnamed;

import com.obrovel.showgeniolucasreflexiones.R;

public final class RDrawable {
    public static final int ic_rect_img_default = R.drawable.ic_rect_img_default;
    public static final int ic_pause_white_36dp = R.drawable.ic_pause_white_36dp;
    public static final int ic_play_arrow_white_36dp = R.drawable.ic_play_arrow_white_36dp;
    public static final int ic_close_white_36dp = R.drawable.ic_close_white_36dp;
    public static final int ic_skip_next_white_36dp = R.drawable.ic_skip_next_white_36dp;
    public static final int ic_skip_previous_white_36dp = R.drawable.ic_skip_previous_white_36dp;
    public static final int ic_notification_24dp = R.drawable.ic_notification_24dp;
}
