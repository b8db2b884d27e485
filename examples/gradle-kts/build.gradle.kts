plugins {
    java
}

dependencies {
    implementation("com.google.guava:guava:32.0.1-jre")
    implementation("com.fasterxml.jackson.core:jackson-databind:2.9.8")
}
