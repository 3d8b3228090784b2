package com.obrovel.showgeniolucasreflexiones;

/** The start that the notification opens in single-radio mode. */
public class XSingleRadioMainActivity extends XMultiRadioMainActivity {
}
