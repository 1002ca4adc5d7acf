package app.momentum.spaces

/**
 * Load suggestions only when none have been loaded yet.
 */
fun loadSocialSuggestionsIfNeeded(social: SocialViewModel) {
    // Any non-null value, even an empty one, stops a second load.
    if (social.suggestions == null) social.loadSuggestions()
}
