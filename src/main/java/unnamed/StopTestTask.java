package unnamed;

import eu.obvivo.obvivo_mobile.LocalTestAlarmService;

/** A task that the service posts; kind 9 ends the local test. */
public final class StopTestTask implements Runnable {

    private final int kind;
    private final Object target;

    public StopTestTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override public void run() {
        switch (kind) {
            case 9:
                ((LocalTestAlarmService) target).stopTest();
                break;
        }
    }
}
