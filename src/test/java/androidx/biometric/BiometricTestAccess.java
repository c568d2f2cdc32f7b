package androidx.biometric;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

/**
 * Test helper in androidx.biometric, to reach its package-private BiometricViewModel that the
 * BiometricFragment observes: a result posted there takes the path of the real framework callback.
 */
public final class BiometricTestAccess {
    private static BiometricViewModel viewModel(FragmentActivity activity) {
        return new ViewModelProvider(activity).get(BiometricViewModel.class);
    }

    /** A touch that succeeds with the CryptoObject that the code under test gave the prompt. */
    public static void succeedWithGivenCrypto(FragmentActivity activity) {
        BiometricViewModel vm = viewModel(activity);
        vm.setAuthenticationResult(new BiometricPrompt.AuthenticationResult(
                vm.getCryptoObject(), BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC));
    }

    public static void fail(FragmentActivity activity, int errorCode, CharSequence message) {
        viewModel(activity).setAuthenticationError(new BiometricErrorData(errorCode, message));
    }
}
