/*
 * Models the outcome of one actuation or check as an ExecutionResult: four shared singletons cover
 * the outcomes with no detail (TERMINATED, OK, SUCCESS, SKIPPED), while the error and fail
 * factories build FailedAssertion subclasses that carry a message and, for failures, expected and
 * actual values. Callers branch on isOk or notOk and group outcomes by the RESULT enum through
 * getType. getMessage defaults to toString, and failed assertions override it to return their
 * stored message.
 */
package torrotro.reports;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

/**
 * Class that hold the different results of actuation's
 */
public abstract class ExecutionResult {

    /**
     * Singletons are compared by identity, since none overrides equals; TERMINATED is the only one
     * of the four that reports not ok.
     */
    public static final ExecutionResult TERMINATED = new ExecutionResult() {
        @Override
        public boolean isOk() {
            return false;
        }

        @Override
        public RESULT getType() {
            return RESULT.TERMINATED;
        }

        @Override
        public String toString() {
            return "Actuation:Terminated";
        }
    };
    public static final ExecutionResult OK = new ExecutionResult() {
        @Override
        public boolean isOk() {
            return true;
        }

        @Override
        public RESULT getType() {
            return RESULT.OK;
        }

        @Override
        public String toString() {
            return "Actuation:OK";
        }
    };

    public static final ExecutionResult SUCCESS = new ExecutionResult() {

        @Override
        public boolean isOk() {
            return true;
        }

        @Override
        public RESULT getType() {
            return RESULT.SUCCESS;
        }

        @Override
        public String toString() {
            return "Actuation:PASS";
        }
    };

    public static final ExecutionResult SKIPPED = new ExecutionResult() {

        @Override
        public boolean isOk() {
            return true;
        }

        @Override
        public RESULT getType() {
            return RESULT.SKIP;
        }

        @Override
        public String toString() {
            return "Actuation:SKIP";
        }
    };

    /**
     * Inside this class, AssertionError names the nested result type below, not
     * java.lang.AssertionError.
     */
    public static AssertionError error(Exception exception) {
        return new AssertionError(exception);
    }

    public static AssertionError error(Exception exception, String message){
        return new AssertionError(exception,message);
    }

    public static AssertionFail fail(String message) {
        return new AssertionFail(message);
    }

    public static AssertionFail fail(Object expected, Object actual) {
        return new AssertionFail(expected, actual);
    }

    public abstract boolean isOk();

    public boolean notOk() {
        return ! isOk();
    }

    /**
     * FailedAssertion overrides this to return its stored message, and its subclasses build
     * toString from getMessage, so the two never call each other in a loop.
     */
    public String getMessage() {
        return toString();
    }

    public abstract RESULT getType();

    public enum RESULT {
        OK,SUCCESS, FAIL, ERROR,TERMINATED, SKIP;

        /**
         * CHECKS leaves out OK, TERMINATED and SKIP; INTERACTIONS is the same set plus OK.
         */
        public  static final Set<ExecutionResult.RESULT> CHECKS = EnumSet.of(ExecutionResult.RESULT.SUCCESS, ExecutionResult.RESULT.FAIL, ExecutionResult.RESULT.ERROR);
        public  static final Set<ExecutionResult.RESULT> INTERACTIONS = EnumSet.of(ExecutionResult.RESULT.SUCCESS, ExecutionResult.RESULT.FAIL, ExecutionResult.RESULT.ERROR,ExecutionResult.RESULT.OK);

        /**
         * Matches ignoring case, so "skip" yields SKIP; an unknown name throws
         * IllegalArgumentException, and a null name throws NullPointerException from
         * equalsIgnoreCase.
         */
        public static RESULT getEnum(String name) {
            return Arrays.stream(RESULT.values()).filter(e -> name.equalsIgnoreCase(e.toString()))
                    .findFirst().orElseThrow(() -> new IllegalArgumentException(name + " is not valid result"));
        }
    }

    public abstract static class FailedAssertion extends ExecutionResult {
        private final String message;

        protected FailedAssertion(String message) {
            this.message = message;
        }

        @Override
        public boolean isOk() {
            return false;
        }

        public String getMessage() {
            return this.message;
        }
    }

    public static class AssertionError extends FailedAssertion {
        Exception exception ;
        public AssertionError(Exception exception) {
            // The message is taken from the exception and may be null when the exception has none.
            super(exception.getMessage());
            this.exception = exception;
        }
        public AssertionError(Exception exception,String message){
            super(message);
            this.exception = exception;
        }

        @Override
        public String toString() {
            return "[Error: " + getMessage() + "]";
        }

        /**
         * Equality uses only the runtime class and the message, so two errors wrapping different
         * exceptions with the same message are equal.
         */
        @Override
        public boolean equals(final Object other) {
            if (other == this) {
                return true;
            }
            if (other == null) {
                return false;
            }
            return other.getClass().equals(this.getClass()) && Objects.equals(((AssertionError) other).getMessage(), this.getMessage());

        }

        @Override
        public int hashCode() {
            // A null message hashes to 0, giving 0 here.
            return 37 * Objects.hashCode(this.getMessage());
        }

        @Override
        public RESULT getType() {
            return RESULT.ERROR;
        }

        public Exception getException() {
            return this.exception;
        }
    }

    public static class AssertionFail extends FailedAssertion {
        private final Object expected;
        private final Object actual;

        public AssertionFail(String message) {
            super(message);
            this.actual = null;
            this.expected = null;
        }

        public AssertionFail(Object anExpected, Object anActual) {
            // For expected 3 and actual 4 the message is "Expected: '3', Actual:'4'".
            super("Expected: '" + anExpected + "', Actual:'" + anActual + "'");
            this.expected = anExpected;
            this.actual = anActual;
        }

        public Object getExpected() {
            return this.expected;
        }

        public Object getActual() {
            return this.actual;
        }

        @Override
        public String toString() {
            return "[AssertionFail: " + getMessage() + "]";
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == null) {
                return false;
            }
            if (obj == this) {
                return true;
            }
            // Requires the exact same class, so an instance of a subclass is never equal to a
            // plain AssertionFail.
            if (obj.getClass() == this.getClass()) {
                AssertionFail other = (AssertionFail) obj;

                return Objects.equals(other.getMessage(), this.getMessage())
                        && Objects.equals(other.getActual(), this.getActual()) && Objects.equals(other.getExpected(), this.getExpected());
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Hashes only the message, which stays consistent with equals because equal failures
            // always share a message.
            return 31 * Objects.hashCode(this.getMessage());
        }

        @Override
        public RESULT getType() {
            return RESULT.FAIL;
        }
    }
}
