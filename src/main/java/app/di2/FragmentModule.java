/*
 * Empty module passed to AppComponent's editNoteFragmentInjector; it carries no values.
 */
package app.di2;

public class FragmentModule {
}
