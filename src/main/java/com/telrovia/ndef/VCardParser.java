package com.telrovia.ndef;

import java.util.Scanner;

/**
 * Reads vCard text line by line into a VCardContact. Property names are matched exactly, so
 * variants such as TEL;TYPE=CELL fall through as unknown.
 */
public class VCardParser {

    String text;
    String [] lines;
    Scanner scanner;

    /**
     * Empty text gives a scanner with no lines, and parseVCard() then fills nothing.
     */
    public VCardParser(String text) {
        super();
        this.text = text;
        this.lines = text.split("\\r?\\n");

        this.scanner = new Scanner(text);
    }

    /**
     * Appends a space after every part, including the last: {"Doe","John"} gives "Doe John ".
     */
    private String joinValues(String [] values) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < values.length; i++) {
            buffer.append(values[i]);
            buffer.append(" ");
        }
        return buffer.toString();
    }

    public int parseVCard(VCardContact contact) {
        // Lines end in "\r\n" or "\n"; neither is kept in the values.
        scanner.useDelimiter("\r?\n");
        boolean firstCell = true;
        while(scanner.hasNext()) {
            String [] values;
            String [] params;
            String line = scanner.next();

            params = line.split(":");

            // Lines with nothing after the colon, such as "FN:", are skipped.
            if (params.length < 2) {
                continue;
            }

            values = params[0].split(";");
            // The value is everything after the first colon, so "URL:http://a.b" keeps its scheme.
            params = line.substring(line.indexOf(':') + 1).split(";");

            if (values[0].equals("BEGIN") ||
                values[0].equals("END") ||
                values[0].equals("VERSION")) {
                // do nothing
            } else if (values[0].equals("N")) {
                contact.setLastName(joinValues(params));
            } else if (values[0].equals("FN")) {
                contact.setFormattedName(joinValues(params));
            } else if (values[0].equals("ORG")) {
                contact.setOrganization(joinValues(params));
            } else if (values[0].equals("TITLE")) {
                contact.setTitle(joinValues(params));
            } else if (line.split(":")[0].equals("EMAIL")) {
                // Email values are stored raw, not split on ';' or joined.
                contact.setEmail(line.split(":")[1]);
            } else if (line.split(":")[0].equals("EMAIL;HOME")) {
                contact.setHomeEmail(line.split(":")[1]);
            } else if (line.split(":")[0].equals("EMAIL;WORK")) {
                contact.setWorkEmail(line.split(":")[1]);
            } else if (line.split(":")[0].equals("EMAIL;X-")) {
                contact.setOtherEmail(line.split(":")[1]);
            } else if (values[0].equals("NICKNAME")) {
                contact.setNickname(joinValues(params));
            } else if (line.split(":")[0].equals("TEL;CELL")) {
                // The first TEL;CELL fills cellPhone, and every later one overwrites cellPhone2.
                if (firstCell) {
                    contact.setCellPhone(joinValues(params));
                    firstCell = false;
                } else {
                    contact.setCellPhone2(joinValues(params));
                }
            } else if (line.split(":")[0].equals("TEL;HOME")) {
                contact.setHomePhone(joinValues(params));
            } else if (line.split(":")[0].equals("TEL;WORK")) {
                contact.setWorkPhone(joinValues(params));
            } else if (line.split(":")[0].equals("TEL;WORK;FAX")) {
                contact.setFaxNumber(joinValues(params));
            } else if (values[0].equals("ADR")) {
                line = line.split(":")[1].replace(";","");
                contact.setAddress(joinValues(params));
            } else if (values[0].equals("URL")) {
                contact.setUrl(joinValues(params));
            } else if (values[0].equals("PHOTO")) {
                // Append the following lines without a ':' to the photo data.
                boolean completed = false;
                String line_ = params[0];
                // The line that ends the photo is only looked at, and is parsed as the next property.
                while (scanner.hasNext() && !completed) {
                    if (scanner.hasNext("[^:]*")) {
                        line_ += scanner.next();
                    } else {
                        completed = true;
                    }
                }
                contact.setPhoto(line_);
            } else {
                // Unknown line. Do Nothing
            }
        }

        // Always returns 0.
        return 0;
    }

}
