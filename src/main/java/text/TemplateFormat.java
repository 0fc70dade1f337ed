package text;

/**
 * Fills each %s of the template, in order, with the next argument.
 */
public final class TemplateFormat {
    public static String format(String template, Object... args) {
        StringBuilder result = new StringBuilder(template.length() + 16 * args.length);
        int start = 0;
        for (Object arg : args) {
            int found = template.indexOf("%s", start);
            if (found == -1) {
                break;
            }
            result.append(template, start, found).append(arg);
            start = found + 2;
        }
        return result.append(template, start, template.length()).toString();
    }
}
