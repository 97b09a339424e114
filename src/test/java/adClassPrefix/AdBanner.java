package adClassPrefix;

import android.content.Context;
import android.widget.FrameLayout;

/** An ad view as the SDK finds them: its class name starts with StringConstants.adClassPrefix. */
public class AdBanner extends FrameLayout {

    public AdBanner(Context context) {
        super(context);
    }
}
