package text;

/**
 * Fills each %s of the template with the next argument. Arguments left over are appended in
 * square brackets, and a %s without an argument stays as it is.
 */
public final class TemplateFormat {
    public static String format(String template, Object... args) {
        StringBuilder result = new StringBuilder(template.length() + 16 * args.length);
        int start = 0;
        int used = 0;
        while (used < args.length) {
            int found = template.indexOf("%s", start);
            if (found == -1) {
                break;
            }
            result.append(template, start, found).append(args[used++]);
            start = found + 2;
        }
        result.append(template, start, template.length());
        if (used < args.length) {
            result.append(" [").append(args[used++]);
            while (used < args.length) {
                result.append(", ").append(args[used++]);
            }
            result.append(']');
        }
        return result.toString();
    }
}
