package unnamed;

import androidx.core.content.ContextCompat;

/** ContextCompat under the name the service calls it by, for its static getColor. */
public class ColorCompat extends ContextCompat {
}
