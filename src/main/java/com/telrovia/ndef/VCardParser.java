/*
 * Reads vCard text line by line and copies the properties it recognises into a VCardContact. The
 * constructor wraps the text in a Scanner held as a field, and parseVCard() consumes it. A second
 * call on the same parser therefore sees no lines and changes nothing. Each line is split at its
 * first colon into a property name, cut at ';', and a value, also cut at ';', and the name picks
 * which setter gets the value.
 */
package com.telrovia.ndef;

import java.util.Scanner;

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
     * Appends a space after every part, including the last: ["Doe","John"] gives "Doe John ".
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
            String [] nameParts;
            String [] values;
            String line = scanner.next();

            values = line.split(":");

            // A line with no colon, or one whose value is empty such as "FN:", splits into one
            // piece and is skipped.
            if (values.length < 2) {
                continue;
            }

            nameParts = values[0].split(";");
            // The value is everything after the first colon, so "URL:http://a.b" keeps its scheme.
            values = line.substring(line.indexOf(':') + 1).split(";");

            if (nameParts[0].equals("BEGIN") ||
                nameParts[0].equals("END") ||
                nameParts[0].equals("VERSION")) {
                // do nothing
            } else if (nameParts[0].equals("N")) {
                contact.setLastName(joinValues(values));
            } else if (nameParts[0].equals("FN")) {
                contact.setFormattedName(joinValues(values));
            } else if (nameParts[0].equals("ORG")) {
                contact.setOrganization(joinValues(values));
            } else if (nameParts[0].equals("TITLE")) {
                contact.setTitle(joinValues(values));
            } else if (line.split(":")[0].equals("EMAIL")) {
                contact.setEmail(line.split(":")[1]);
            } else if (line.split(":")[0].equals("EMAIL;HOME")) {
                contact.setHomeEmail(line.split(":")[1]);
            } else if (line.split(":")[0].equals("EMAIL;WORK")) {
                contact.setWorkEmail(line.split(":")[1]);
            } else if (line.split(":")[0].equals("EMAIL;X-")) {
                contact.setOtherEmail(line.split(":")[1]);
            } else if (nameParts[0].equals("NICKNAME")) {
                contact.setNickname(joinValues(values));
            } else if (line.split(":")[0].equals("TEL;CELL")) {
                // Example: three TEL;CELL lines put the first in cellPhone and the third in
                // cellPhone2, with the second overwritten.
                if (firstCell) {
                    contact.setCellPhone(joinValues(values));
                    firstCell = false;
                } else {
                    contact.setCellPhone2(joinValues(values));
                }
            } else if (line.split(":")[0].equals("TEL;HOME")) {
                contact.setHomePhone(joinValues(values));
            } else if (line.split(":")[0].equals("TEL;WORK")) {
                contact.setWorkPhone(joinValues(values));
            } else if (line.split(":")[0].equals("TEL;WORK;FAX")) {
                contact.setFaxNumber(joinValues(values));
            } else if (nameParts[0].equals("ADR")) {
                line = line.split(":")[1].replace(";","");
                // Example: "ADR:;;1 Main St;Town" gives "  1 Main St Town ", since empty parts
                // still add a space.
                contact.setAddress(joinValues(values));
            } else if (nameParts[0].equals("URL")) {
                contact.setUrl(joinValues(values));
            } else if (nameParts[0].equals("PHOTO")) {
                // Append the following lines without a ':' to the photo data.
                boolean completed = false;
                String photo = values[0];
                // The line that ends the photo is only looked at, and is parsed as the next property.
                while (scanner.hasNext() && !completed) {
                    // The pattern must match the whole next line; an empty line matches and adds
                    // nothing, and continuation lines keep any leading spaces.
                    if (scanner.hasNext("[^:]*")) {
                        photo += scanner.next();
                    } else {
                        completed = true;
                    }
                }
                contact.setPhoto(photo);
            } else {
                // Unknown line. Do Nothing
            }
        }

        // Returns 0 whatever the input held.
        return 0;
    }

}
