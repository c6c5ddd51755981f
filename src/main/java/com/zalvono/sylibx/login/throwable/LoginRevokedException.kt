/*
 * Exception whose fixed message asks the user to re-authenticate.
 */
package com.zalvono.sylibx.login.throwable

class LoginRevokedException : Exception("This login data is revoked, please re-authenticate.")
