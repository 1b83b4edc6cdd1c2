/*
 * Builds search-highlighted text for note list items and applies highlights to editors and
 * checklist items. Each public method funnels into highlightMatches. That method finds
 * case-insensitive matches with findMatches, adds color spans and returns the first match offset
 * with the spanned text in a HighlightResult. Colors come from resources, and the app theme
 * setting decides whether a foreground color span is added as well.
 */
package app.util;

import android.content.res.Resources;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import app.model2.Note;
import app.analytics.AppPreferences;
import app.search.Match;
import ru.talrefen.protectednotes.checklistview.models.ChecklistGroup;
import ru.talrefen.protectednotes.checklistview.widgets.EditTextMultiLineNoEnter;

public class TextHighlighter {

  private AppPreferences settings;
  private Resources resources;

  public TextHighlighter(Resources res, AppPreferences settings) {
    this.resources = res;
    this.settings = settings;
  }

  private int getHighlightColor() {
    return resources.getColor(2131100687);
  }

  /**
   * Only the note title is used. An empty search returns the title without spans.
   */
  public Spannable buildPlainText(Note note, String searchText) {
    SpannableString result = new SpannableString(note.getTitle());
    if (searchText.isEmpty()) {
      return result;
    }
    return highlightMatches(result, searchText, getHighlightColor()).highlighted;
  }

  public Spannable buildItemText(Note note, String searchText) {
    // Content is trimmed and cut to 300 characters plus "...", so 450 characters become 303. Line
    // breaks do not shorten it because addNewLine is false.
    String text = truncate(note.getContent().trim(), 0, 300, false, true);

    SpannableString result;

    if (note.isChecklist() && !TextUtils.isEmpty(text)) {
        // Checklist markers become check-mark and empty-square HTML entities, and line separators
        // become <br/> before Html.fromHtml renders them. Later match offsets therefore refer to
        // the rendered text.
        result = new SpannableString(Html.fromHtml(text.replace("[x] ", "&#x2713; ")
          .replace("[ ] ", "&EmptySmallSquare; ")
          .replace(System.getProperty("line.separator"), "<br/>")));
    } else {
      result = new SpannableString(text);
    }

    if (searchText.isEmpty()) {
      return result;
    }

    return highlightMatches(result, searchText, getHighlightColor()).highlighted;
  }

  /**
   * Replaces the editor's text with a highlighted copy and returns the first match offset, or -1
   * if there is no match. Empty text is left untouched and gives -1.
   */
  public int highlightEditText(EditText editor, String searchText) {
    String initialText = editor.getText().toString();
    if (!initialText.isEmpty()) {
      HighlightResult res = highlightMatches(new SpannableString(initialText),
          searchText, getHighlightColor());
      editor.setText(res.highlighted);
      return res.index;
    }
    return -1;
  }

  /**
   * Returns where the first matching item sits as a fraction of the item count, so a first match
   * in item 3 of 10 gives 0.3. It returns -1.0 when nothing matches.
   */
  public double highlightItems(ChecklistGroup group, String searchText) {
    int matchIdx = -1;
    int lineIdx;
    EditTextMultiLineNoEnter editText;
    int total = group.getChildCount();

    for (int i = 0; i < total; i++) {
      editText = group.getChildAt(i).getEditText();
      if (searchText.isEmpty()) {
        // An empty search only clears highlights on items that have text, so matchIdx stays -1 and
        // the result is -1.0.
        if (!editText.getText().toString().isEmpty()) editText.clearHighlight();
      } else {
        lineIdx = highlightEditText(editText, searchText);  // -1 when the item has no match
        if (matchIdx == -1 && lineIdx != -1) matchIdx = i;
      }
    }

    // With zero children the loop does not run and this branch returns before the division by
    // total.
    if (matchIdx == -1) {
      return -1.0;
    }
    return (double) matchIdx / total;
  }

  /**
   * Holds the offset of the first match, -1 when there is none, together with the text carrying
   * the spans.
   */
  public class HighlightResult {

    private int index;
    private Spannable highlighted;

    public HighlightResult(int index, Spannable highlighted) {
      this.index = index;
      this.highlighted = highlighted;
    }
  }

  private static String truncate(String input, int start, int maxLength, boolean addNewLine,
      boolean addDots) {
    int cutoff = -1;
    // A start past the end gives null instead of throwing from substring.
    if (start > input.length()) {
      return null;
    }
    StringBuilder sb = new StringBuilder(input.substring(start));
    int eol = sb.indexOf(System.getProperty("line.separator"));

    // With addNewLine set and a separator before maxLength, the text is cut at that separator.
    // Otherwise it is cut to maxLength only when longer. "..." is appended only when a cut
    // happens.
    if (addNewLine && eol < maxLength) {
      cutoff = eol;
    } else if (maxLength < sb.length()) {
      cutoff = maxLength;
    }

    if (cutoff != -1) {
      sb.setLength(cutoff);
      if (addDots) {
        sb.append("...");
      }
    }
    return sb.toString();
  }

  private static List findMatches(String source, String searchText) {
    List result = new ArrayList();
    // Required, because indexOf with an empty string keeps returning a non-negative index and the
    // loop below would not end.
    if (searchText.isEmpty()) return result;

    int startIndex = -1;
    String s = source.toLowerCase();
    String searching = searchText.toLowerCase();

    // Pre-incrementing the start by one lets matches overlap, so "aa" in "aaa" is found at 0 and
    // 1. Both strings are lower-cased for a case-insensitive search.
    while ((startIndex = s.indexOf(searching, ++startIndex)) != -1) {
      int endIndex = startIndex + searchText.length();
      result.add(new Match(startIndex, endIndex));
    }

    return result;
  }

  /**
   * Adds one background span per match. When the theme setting is 1 it also adds a foreground span
   * in a fixed resource color. Exclusive-exclusive spans do not grow when text is typed at their
   * edges.
   */
  private HighlightResult highlightMatches(Spannable result, String searchText, int highlightColor) {
    List matches = findMatches(result.toString(), searchText);
    int fontColor = resources.getColor(2131099816);
    for (Match match : (List<Match>) matches) {
      result.setSpan(
          new BackgroundColorSpan(highlightColor),
        (Integer) match.getStart(), (Integer) match.getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
      );
      if (settings.getAppTheme() == 1) {
        result.setSpan(
            new ForegroundColorSpan(fontColor),
            (Integer) match.getStart(), (Integer) match.getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );
      }
    }

    // The first match in the list has the lowest start, because findMatches scans forward.
    int index = matches.size() > 0 ? (Integer) ((Match) matches.get(0)).getStart() : -1;
    return new HighlightResult(index, result);
  }
}
