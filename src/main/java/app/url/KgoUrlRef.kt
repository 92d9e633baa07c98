/*
 * Declares KgoUrlRef, a subtype of KgoUrl that adds no members.
 */
package app.url

interface KgoUrlRef : KgoUrl
