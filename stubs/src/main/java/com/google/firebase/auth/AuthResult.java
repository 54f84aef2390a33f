// Stand-in for Firebase Auth's AuthResult (not served here): the result of a sign-in task; the app
// reads only whether the task succeeded.
package com.google.firebase.auth;

public interface AuthResult {
}
