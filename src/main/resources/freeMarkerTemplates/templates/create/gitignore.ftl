products/
error.log
.DS_Store
