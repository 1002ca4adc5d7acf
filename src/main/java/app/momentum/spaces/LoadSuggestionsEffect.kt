package app.momentum.spaces

// Effect body that loads contact suggestions with the default arguments.
internal suspend fun loadSuggestionsEffect(social: SocialViewModel) {
    // No arguments are passed, so loadSuggestions' defaults decide what gets loaded.
    social.loadSuggestions()
}
