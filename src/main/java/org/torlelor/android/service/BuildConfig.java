package org.torlelor.android.service;

public final class BuildConfig {
    public static final String[] ANON_DIR_AUTHORITIES = new String[]{
            "\"6zLcydBhReATkIkJSxqVlnWTs1tuEClrTKY0N8zDFbb1EWffzp4Ay9R3LhzfRcohUFH3KQtbffJQrcsz16uKWaHtWWu8Wj+8baQbZciNv0/fnGQq8W9czjySRNYraGR1dEa2R96gVlHGtJJ31mLwSBy4zevUkyiBCmTgSJIGsGQErRxecIEm9SkaRSyVyAIvx6CHgj/4duUyq6ytTaLRCMWSsRpnDvMzqWfy8mNs7QAeDFLOuLum\"",
            "\"LZ4aPODHmasAgJKKXTAHVeJVFQOznfsLqOjDsI/MA/4orliuGWLVbh1yrZXXaeOFZ73JAiHuvllCh/bSAQ3M/q7Zh65TIr8YPJdd87uyyCu2gYJV6IdKyRIMnsHzfPg+Rnb1tp0ueDP7rExuQ79404nys+aNmY6YuJrRQuK55UJOZJ5C/jLcji5t6G087cH0iwDuXCCvHEh867bN39M6/qPSvpCnDMUYV8RG44/pZfT4rbd1cQFl\"",
            "\"4XaPDyLk3ZAiAUOjhQ1Si1BIbfC4A1bYkUxdq/qk3DmEzuH6ea55rdURFkyovJzoDkxRU6QE/+ZUbrLLTKuVnkw8a5U3CKtcYXxyhPb0rr7iSh05bl0akYNbkZY11xTO+Qp7NlskexHN8GpU3j4ap5Uva4Uxsb54BFvoJcQpME8bzzY4E1HlcgdLKs7js3pmGhVD94Ee9+adNImeY1xVw7JjwJicCaH74dXGNSlmxtQ9ywpVJOoPHQ==\""};
}
