package app.language

/** A language the app can be shown in; a null code follows the system language. */
class AppLanguage(val code: String?, val name: String)
