package printer.service2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.w3c.dom.Element;

/**
 * One counter: min and max bounds plus one to sixteen entries whose values are summed.
 */
public final class CounterSpec {

    public final long min;
    public final long max;
    public final ArrayList<CounterEntry> entries = new ArrayList<>();

    public CounterSpec(Element element) throws IOException {
        ArrayList children = ProfileUtils.getChildElements(element);
        int childrenSize = children.size();

        for (int i = 0; i < childrenSize; i++) {
            Element child = (Element)children.get(i);
            // Any unknown child tag rejects the whole profile.
            if (!Arrays.asList("entry", "min", "max", "filter").contains(child.getTagName())) {
                throw ProfileUtils.invalidProfileData();
            }
        }

        min = ProfileUtils.getLongChild(element, "min", 0L);
        // max defaults to -1, so a missing max always fails the max > min check.
        max = ProfileUtils.getLongChild(element, "max", -1L);
        if (min < 0L || max <= min) {
            throw ProfileUtils.invalidProfileData();
        }

        children = ProfileUtils.getChildElements(element);
        childrenSize = children.size();

        for (int i = 0; i < childrenSize; i++) {
            Element child = (Element)children.get(i);
            if (child.getTagName().equals("entry")) {
                entries.add(new CounterEntry(child));
            }
        }

        // With no entry children, the element's own text is read as the single entry.
        if (entries.isEmpty() && !ProfileUtils.getElementText(element).trim().isEmpty()) {
            entries.add(new CounterEntry(element));
        }

        if (entries.isEmpty() || entries.size() > 16) {
            throw ProfileUtils.invalidProfileData();
        }
    }

    /**
     * Share of the min..max span, floored at 0 but uncapped above 100. Example: min 0, max 200,
     * value 50 gives 25.0.
     */
    public final double percent(long value) {
        return (double)Math.max(0L, value - min) * 100.0 / (double)(max - min);
    }
}
