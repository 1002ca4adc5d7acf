package app.momentum.account

// Relative API paths for profile photos and onboarding downloads.
internal val PROFILE_PHOTO = Regex("/api/v2/profiles/[0-9a-f-]{36}/photo\\?v=[A-Za-z0-9._-]{1,80}")

/**
 * Matches either the shared people template or one organisation's onboarding kit.
 */
internal val ONBOARDING_FILE = Regex("/api/v2/onboarding/people-template\\.csv|/api/v2/organizations/[0-9a-f-]{36}/onboarding-kit")

internal val ONBOARDING_LONG = Regex("/api/v2/organizations/[0-9a-f-]{36}/academic/people/(import|codes)")
