package app.printer.reset;

import org.w3c.dom.Element;

import printer.service2.PrinterProfile;

/**
 * One printer model as the server described it: its read profile, the controller that validated
 * it (set once validated), and the names taken from the printer element.
 */
public final class PrintJob {
    public final Object profile;
    public Object controller;
    public final Object modelName;
    public final Object profileId;
    public final Object name;

    public PrintJob(Element apiData, PrinterProfile profile) {
        this.profile = profile;
        this.modelName = apiData.getAttribute("model");
        this.profileId = apiData.getAttribute("api-model");
        this.name = apiData.getAttribute("title");
    }
}
