// Stand-in for Google Play services' Api (play-services-base): the token naming an API that a
// GoogleApiClient is built with, e.g. LocationServices.API. The stand-in client needs no more.
package com.google.android.gms.common.api;

public final class Api {
}
