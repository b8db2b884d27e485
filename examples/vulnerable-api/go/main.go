package main

import "golang.org/x/text/language"

func main() {
	language.Parse("en")
	language.Make("en")
}
