package com.pelladex.ftelettronica.data.converter.sign;

import com.pelladex.ftelettronica.data.pub.InvoiceMgrPreferences;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Signs files as the invoicing program does. Arguments: token kind (PKCS11, PKCS12 or MSCAPI),
 * token file, password, card serial (empty for none), then one file or more.
 */
public class SignExample {

    public static void main(String[] args) throws IOException {
        SignHelper helper = new SignHelper(InvoiceMgrPreferences.SignatureType.valueOf(args[0]), args[1], args[2], args[3]);
        try {
            for (int i = 4; i < args.length; i++) {
                System.out.println(helper.sign(Path.of(args[i])));
            }
        } finally {
            helper.close();
        }
    }
}
