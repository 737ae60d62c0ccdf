package com.pax.nebula.sdk;

/**
 * Body type for the Launch message, which starts an app on the terminal by class or by action and category.
 */
class LaunchMessage {

    @DoNotProguard
    static final class LaunchRequest {
        private String packageName;
        private String className;
        private String action;
        private String category;

        public String getPackageName() {
            return packageName;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public String getClassName() {
            return className;
        }

        public void setClassName(String className) {
            this.className = className;
        }

        public String getAction() {
            return action;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public String getCategory() {
            return category;
        }

        public void setCategory(String category) {
            this.category = category;
        }
    }
}
