module example.com/app

go 1.21

require (
	github.com/gin-gonic/gin v1.6.0
	github.com/google/uuid v1.3.0
	golang.org/x/text v0.3.7 // indirect
)
