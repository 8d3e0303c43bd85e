/*
 * Gathers cue timing, text and layout values in public fields, then buildCue turns them into a
 * SubtitleCue. It fills an unset position and position anchor from textAlignment and clamps the
 * size so the cue fits its anchor.
 */
package app.sort;

import android.text.Layout;

import app.util.TextUtil;

import app.cue.SubtitleCue;

/** Holds cue settings and builds a {@link SubtitleCue}, resolving unset position values from the text alignment. */
public final class SubtitleCueBuilder {

  /** Marks an unset float value. */
  private static final float DIMEN_UNSET = -3.4028235E38F;
  private static final int LINE_TYPE_FRACTION = 0;
  private static final int ANCHOR_TYPE_START = 0;
  private static final int ANCHOR_TYPE_MIDDLE = 1;
  private static final int ANCHOR_TYPE_END = 2;

  public long startTime = 0L;
  public long endTime = 0L;
  public CharSequence text;
  /**
   * Default alignment 2 maps to centre in buildCue.
   */
  public int textAlignment = 2;
  public float line = DIMEN_UNSET;
  public int lineType = 1;
  public int lineAnchor = 0;
  public float position = DIMEN_UNSET;
  /**
   * Integer.MIN_VALUE marks the anchor as unset, so buildCue derives it from textAlignment.
   */
  public int positionAnchor = Integer.MIN_VALUE;
  public float size = 1.0f;
  public int windowAnchor = Integer.MIN_VALUE;

  public SubtitleCue buildCue() {
    float position = this.position;
    // An unset position takes the edge matching the alignment, so that the default anchor below
    // lines up with it.
    if (position == DIMEN_UNSET) {
      if (textAlignment == 5) {
        position = 1;
      } else if (textAlignment == 4) {
        position = 0;
      } else {
        position = 0.5f;
      }
    }

    int positionAnchor = this.positionAnchor;
    // Alignments 3 and 5 anchor at the end, 1 and 4 at the start, and all others in the middle.
    if (positionAnchor == Integer.MIN_VALUE) {
      if (textAlignment == 3 || textAlignment == 5) {
        positionAnchor = ANCHOR_TYPE_END;
      } else if (textAlignment == 1 || textAlignment == 4) {
        positionAnchor = ANCHOR_TYPE_START;
      } else {
        positionAnchor = ANCHOR_TYPE_MIDDLE;
      }
    }

    SubtitleCue cue = new SubtitleCue();

    // Alignments 1 and 4 are normal, 2 is centre, 3 and 5 are opposite.
    switch (textAlignment) {
      case 3:
      case 5:
        cue.textAlignment = Layout.Alignment.ALIGN_OPPOSITE;
        break;
      case 1:
      case 4:
        cue.textAlignment = Layout.Alignment.ALIGN_NORMAL;
        break;
      case 2:
        cue.textAlignment = Layout.Alignment.ALIGN_CENTER;
        break;
      default:
        // Any alignment outside 1 to 5 logs a warning and leaves the cue alignment null.
        TextUtil.warn(textAlignment, "Unknown textAlignment: ", "WebvttCueParser");
        cue.textAlignment = null;
        break;
    }

    // A fractional line outside [0, 1] becomes 1.0; an unset fractional line also becomes 1.0,
    // any other unset line stays unset.
    if ((line != DIMEN_UNSET)
        && (lineType == LINE_TYPE_FRACTION)
        && ((line < 0.0f) || (line > 1.0f))) {
      cue.line = 1.0f;
    } else if (line != DIMEN_UNSET) {
      cue.line = line;
    } else if (lineType == LINE_TYPE_FRACTION) {
      cue.line = 1.0f;
    } else {
      cue.line = line;
    }

    cue.lineType = lineType;
    cue.lineAnchor = lineAnchor;
    cue.position = position;
    cue.positionAnchor = positionAnchor;
    // For example, a middle anchor at position 0.3 with size 1.0 gives min(1.0, 0.6) = 0.6, so the
    // cue spans 0 to 0.6.
    switch (positionAnchor) {
      case ANCHOR_TYPE_START:
        cue.size = Math.min(size, 1.0f - position);
        break;
      case ANCHOR_TYPE_END:
        cue.size = Math.min(size, position);
        break;
      case ANCHOR_TYPE_MIDDLE:
        cue.size =
            position <= 0.5f ? Math.min(size, position * 2) : Math.min(size, (1.0f - position) * 2);
        break;
      default:
        // Reached only when positionAnchor was set explicitly to a value other than 0, 1 or 2.
        throw new IllegalStateException(String.valueOf(positionAnchor));
    }

    cue.windowAnchor = windowAnchor;

    // Null text leaves the cue's text field untouched.
    if (text != null) {
      cue.text = text;
    }
    return cue;
  }
}
