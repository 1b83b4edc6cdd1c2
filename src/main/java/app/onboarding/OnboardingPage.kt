package app.onboarding

import androidx.annotation.DrawableRes

/** One page of a swiped intro: an icon, a title and a text. */
class OnboardingPage(@DrawableRes val icon: Int, val title: String, val text: String)
