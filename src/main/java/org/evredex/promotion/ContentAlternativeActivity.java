package org.evredex.promotion;

// The ARMv7 route of CROSSWALK. The Crosswalk runtime is served by no registry here,
// so the content is shown with the platform's WebView, as in ContentActivity.
public class ContentAlternativeActivity extends ContentActivity {
}
