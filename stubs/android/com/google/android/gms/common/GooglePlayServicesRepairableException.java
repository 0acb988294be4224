// Stand-in for Google Play services GooglePlayServicesRepairableException: the checked exception ProviderInstaller declares.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
