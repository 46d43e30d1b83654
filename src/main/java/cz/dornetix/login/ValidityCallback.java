/*
 * Reports whether an asynchronous configuration fetch left one available.
 */
package cz.dornetix.login;

interface ValidityCallback {
    void onResult(boolean valid);
}
