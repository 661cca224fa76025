// Stand-in for the third-party RingProgressBar view, which no registry here serves: the app only
// declares a field of this type and calls none of its members.
package io.netopen.hotbitmapgg.library.view;

public class RingProgressBar {
}
