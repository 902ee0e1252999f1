/*
 * Reports a fixed platform name: getCurrentTarget always returns the literal "forge".
 */
package architectury_inject_RollyPAT_common_47fd34e6dd1b49dcaf538aaaa7c10937_1b121741a258afd344dcf36c94586bc11b2f063d0140d6d7e7f7b7e4feee955brollypat1211common101devjar;

public final class PlatformMethods {
    
    public static String getCurrentTarget() {
        return "forge";
    }
}
